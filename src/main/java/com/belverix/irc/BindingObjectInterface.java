package com.belverix.irc;

/**
* This interface helps to identify the internal representation of
* an object binding.
*/
public interface BindingObjectInterface extends ObjectInterface
{
  /**
  * Returns true, if this object represents the given object.
  * @param obj Object to be compared with.
  * @return True if this object is the same as the given object.
  */
  boolean match( ObjectInterface obj );


  /**
  * Returns the object containing this binding.
  * @return The holding object.
  */
  ObjectInterface getHolder();


  /**
  * Sets the object containing this binding.
  * @param obj The containing object.
  */
  void setHolder( ObjectInterface obj );
}
