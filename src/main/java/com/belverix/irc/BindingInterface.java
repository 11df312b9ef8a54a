package com.belverix.irc;

import java.util.List;

/**
* This interface represents a replaceable bundle of functionality.
* Individual instances of this type contain a list of references to other objects.
* The list of objects is the core functionality of this replaceable component.
* <p>
* Methods {@link #getTemplate() getTemplate()} and {@link #getObjectList() getObjectList()}
* represent the main interface to this object.
*/
public interface BindingInterface
{
  /**
  * Returns the function ID.
  * This defines the function of this replaceable component and thus the functionality
  * of the objects being referenced.
  * @return Function ID.
  */
  String getFunction();

  /**
  * Returns the object template for this binding.
  */
  BindingTemplateInterface getTemplate();


  /**
  * Returns descriptive name of the binding.
  * This can be used for the binding display in the tree view (desktop).
  */
  String getName();


  /**
  * Returns descriptive text of the binding.
  * This can be used for the binding display in the tree view (desktop).
  */
  String getDescription();


  /**
  * Returns the category this binding belongs to.
  * The category must be one of the following (see
  * {@link DeviceInterface DeviceInterface}):
  * <ul>
  * <li>{@link DeviceInterface#CATEGORY_IR DeviceInterface.CATEGORY_IR}</li>
  * <li>{@link DeviceInterface#CATEGORY_USER DeviceInterface.CATEGORY_USER}</li>
  * <li>{@link DeviceInterface#CATEGORY_OTHER DeviceInterface.CATEGORY_OTHER}</li>
  * </ul>
  * @return The category of this binding.
  */
  String getCategory();


  /**
  * Sets the description string.
  * @param desc The description string.
  */
  void setDescription( String desc );


  /**
  * Returns true if the given object is accepted for this binding.
  */
  boolean accepts( ObjectInterface obj );


  /**
  * Adds the given object to the list of referenced objects.
  * The function checks if the object may be added to this bindings object list.
  * If not, an IllegalArgumentException is thrown.
  * @param obj The object to be added to this bindings object list.
  * @exception IllegalArgumentException Thrown if the object cannot be added.
  */
  void addObject( ObjectInterface obj ) throws IllegalArgumentException;

  /**
  * Removes the given object from the list of referenced objects.
  */
  void removeObject( ObjectInterface obj );

  /**
  * Returns the reference to the object list.
  * Do not alter the contents of the list unless you use {@link #addObject addObject()}
  * or {@link #removeObject removeObject()}.
  * @return The list of references to objects to be bound.
  */
  List getObjectList();

  /**
  * Returns the object template list.
  */
  List getObjectTemplateList();

  /**
  * Returns the maximum number of referenced objects.
  * @return Maximum number of allowed entries of the object list.
  */
  int getMaximumObjectCount();

  /**
  * Returns a list of non volatile binding lists.
  * @return The list of contained non volatile references.
  */
  List resolveNvBindList();


  /**
  * Returns a reference to the containing database.
  * @return The database holding this binding.
  */
  DatabaseInterface getDatabase();
}
