package com.belverix.irc;

/**
* This interface represents descriptive properties of a binding.
*/
public interface BindingTemplateInterface
{
  /**
  * Returns the descriptive name of the binding
  * @return The name of the binding.
  */
  String getName();

  /**
  * Returns the function ID.
  * This defines the function of this replaceable component and thus the functionality
  * of the objects being referenced.
  * @return Function ID.
  */
  String getFunction();


  /**
  * Returns the descriptive text of the binding.
  * @return The description of the binding
  */
  String getDescription();


  /**
  * Returns the category this object template binding belongs to.
  * The category must be one of the following (see
  * {@link DeviceInterface DeviceInterface}):
  * <ul>
  * <li>{@link DeviceInterface#CATEGORY_IR DeviceInterface.CATEGORY_IR}</li>
  * <li>{@link DeviceInterface#CATEGORY_USER DeviceInterface.CATEGORY_USER}</li>
  * <li>{@link DeviceInterface#CATEGORY_OTHER DeviceInterface.CATEGORY_OTHER}</li>
  * </ul>
  * @return The category of this binding template.
  */
  String getCategory();
}
