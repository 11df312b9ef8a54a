/*
 * Runs MainConfigApp when given arguments, otherwise ProjectManApp.
 */
package com.belverix.ircgui;

public class Main {

	public static void main(String[ ] args) {

		if(args.length > 0) {
			MainConfigApp.main(args);
		} else {
			ProjectManApp.main(args);
		}
	}

}
