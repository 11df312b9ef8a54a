/*
 * Exposes a scene-controller object as two index-addressed lists of datapoints, one for scene
 * commands and one for LED behaviours, both read once at construction. On demand, each entry's raw
 * bytes are decoded into a Scene or LedBehave value that the caller can change and then encode
 * back with formBytes. Nothing is cached, so every get reflects the datapoint's current raw value.
 * Out-of-range indexes give null or -1 on read and are ignored on write.
 */
package com.belverix.ircplugin;

import com.belverix.irc.DataPointInterface;
import com.belverix.irc.ObjectInterface;
import com.belverix.util.NumberUtils;

import java.util.BitSet;
import java.util.Vector;

public class SceneObjectItem extends AbstractObjectItem {
	Vector sceneCommands = new Vector();
	Vector sceneLeds = new Vector();
	
	public SceneObjectItem(ObjectInterface item) {
		super(item);
		sceneCommands = getCpArray("UCPTbuttonFslSceneCmd");
		sceneLeds = getCpArray("UCPTledSceneBehave");
	}
	
	// **************************************************
	// Szenen zuordnen
	// **************************************************

	public int getButtonCount() {
		return sceneCommands.size();
	}
	
	public Scene getButtonScene(int index) {
		if (0 <= index && index < sceneCommands.size()) {
			DataPointInterface cp = (DataPointInterface) sceneCommands.get(index);
			return new Scene(cp.getRawValue());
		}
		return null;
	}

	public void setButtonScene(int index, Scene scene) {
		if (0 <= index && index < sceneCommands.size()) {
			DataPointInterface cp = (DataPointInterface) sceneCommands.get(index);
			// scene must be non-null; its two encoded bytes replace the whole raw value.
			cp.setRawValue(scene.formBytes());
		}
	}
	
	/**
	 * Returns -1 both for an out-of-range index and for a scene whose function is SC_NUL.
	 */
	public int getButtonSceneNumber(int index) {
		Scene scene = getButtonScene(index);
		if (scene != null && scene.isActive()) {
			return scene.sceneNumber;
		} else {
			return -1;
		}
	}
	
	public void setButtonSceneNumber(int index, int number) {
		// A negative number stores function SC_NUL, so the button later reads back as inactive;
		// for example, -1 produces Scene(-1, -1).
		int function = number < 0 ? -1 : SC_RECALL;
		setButtonScene(index, new Scene(function, number));
	}
	
	// **************************************************
	// LEDs bestimmen
	// **************************************************

	public int getLedCount() {
		return sceneLeds.size();
	}
	
	public LedBehave getLedBehave(int index) {
		if (0 <= index && index < sceneLeds.size()) {
			DataPointInterface cp = (DataPointInterface) sceneLeds.get(index);
			return new LedBehave(cp.getRawValue());
		}
		return null;
	}
	
	public void setLedBehave(int index, LedBehave ledBehave) {
		if (0 <= index && index < sceneLeds.size()) {
			DataPointInterface cp = (DataPointInterface) sceneLeds.get(index);
			// ledBehave must be non-null; its four encoded bytes replace the whole raw value.
			cp.setRawValue(ledBehave.formBytes());
		}
	}

	// **************************************************
	// Inner Classes
	// **************************************************
	
	public static class LedBehave {
		public LedBehave(byte[] data) {
			scanBytes(data);
		}
		public LedBehave(int sceneNumber, int behave, BitSet led) {
			this.sceneNumber = sceneNumber;
			this.behave = behave;
			this.led = led;
		}
		public int sceneNumber;
		/**
		 * Stays LED_ON when the decoded data is shorter than two bytes.
		 */
		public int behave = LED_ON;
		public BitSet led;
		
		public String toString() {
			StringBuffer buf = new StringBuffer();
			buf.append(sceneNumber);
			buf.append(' ');
			buf.append(behave);
			for (int i = 0; i < 16; i++) {
				buf.append(' ');
				buf.append(led.get(i) ? '1' : '0');
			}
			return buf.toString();
		}
		
		public boolean isActive() {
			return led.cardinality() > 0;
		}
	
		/**
		 * Byte 0 is the unsigned scene number, byte 1 the signed behaviour, and bytes 2 and 3 the
		 * sixteen LED bits run through reverseBits. Fields whose bytes are missing keep their
		 * earlier values, and led stays unset unless at least four bytes arrive.
		 */
		public void scanBytes(byte[] data) {
			if (data != null) {
				if (data.length > 0) {
					sceneNumber = NumberUtils.unsignedByteToInt(data[0]);
				}
				if (data.length > 1) {
					behave = data[1];
				}
				if (data.length > 3) {
					byte[] buf = new byte[2];
					System.arraycopy(data, 2, buf, 0, buf.length);
					BitSet bs = new BitSet(buf.length * 8);
					NumberUtils.scanBits(bs, buf);
					
					this.led = NumberUtils.reverseBits(bs, buf.length * 8);
				}
			}
		}
		/**
		 * Reverses scanBytes: it always produces four bytes, and the LED bits pass through the
		 * same reverseBits call with width 16 before export.
		 */
		public byte[] formBytes() {
			byte[] data = new byte[4];
			data[0] = NumberUtils.intToUnsignedByte(sceneNumber);
			data[1] = (byte) behave;

			byte[] buf = new byte[2];
			BitSet bs = NumberUtils.reverseBits(led, buf.length * 8);
			NumberUtils.exportBits(bs, buf);
			System.arraycopy(buf, 0, data, 2, buf.length);

			return data;
		}
	}

	public static class Scene {
		public Scene(byte[] data) {	
			scanBytes(data);
		}
		public Scene(int function, int sceneNumber) {
			this.function = function;
			this.sceneNumber = sceneNumber;
		}
		
		/**
		 * Defaulting to SC_NUL makes a scene decoded from null or empty data inactive.
		 */
		public int function = SC_NUL;
		public int sceneNumber;
		
		public String toString() {
			return new StringBuffer().append(function).append(" ").append(sceneNumber).toString();
		}
		
		public boolean isActive() {
			return function != SC_NUL;
		}

		public void scanBytes(byte[] data) {
			if (data != null) {
				if (data.length > 0) {
					// Signed read, so 0xFF in byte 0 decodes as -1 and the scene counts as
					// inactive.
					function = data[0];
				}
				if (data.length > 1) {
					sceneNumber = NumberUtils.unsignedByteToInt(data[1]);
				}
			}
		}
		public byte[] formBytes() {
			byte[] data = new byte[2];
			data[0] = (byte) function;
			data[1] = NumberUtils.intToUnsignedByte(sceneNumber);
			return data;
		}
	}

	// **************************************************
	// Konstanten
	// **************************************************
	
	public static final int SC_NUL = -1;
	public static final int SC_RECALL = 0;
	
	public static final int LED_OFF = 0;
	public static final int LED_ON = 1;
}
