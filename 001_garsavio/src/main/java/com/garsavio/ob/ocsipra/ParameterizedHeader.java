package com.garsavio.ob.ocsipra;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Base class for a generic header containing parameters (e.g. From). A parameterized header manages a list of NameValue
 * objects.
 */
abstract class ParameterizedHeader extends AbstractSipObject implements NameValueParameters
{
	protected ArrayList<NameValue> entries;
	public final static int INITIAL_CAPACITY = 4;

	// Constructor for an empty parameter list.
	ParameterizedHeader()
	{
		entries = new ArrayList<NameValue>(INITIAL_CAPACITY);
	}

	/**
	 * Copy constructor (protected because this class is abstract).
	 *
	 * @param original the original from which to duplicate the listing of parameters
	 */
	protected ParameterizedHeader(ParameterizedHeader original)
	{
		// Each NameValue is cloned, so changing a parameter on the copy never alters the original.
		int capacity = original.entries.size();
		entries = new ArrayList<NameValue>(capacity);

		for (int i = 0; i < capacity; i++)
		{
			NameValue originalNv = original.entries.get(i);
			NameValue nv = originalNv.clone();
			entries.add(nv);
		}
	}

	@Override
	public abstract ParameterizedHeader clone();

	/**
	 * Returns the parameter with the specified name.
	 *
	 * @param name the name of the parameter whose value will be returned.
	 * @return the parameter's value, or null if there is no such parameter or it has no value.
	 */
	@Override
	public String getParameter(String name)
	{
		int i = getIndex(name);
		if (i == -1) return null;
		return entries.get(i).getValue();
	}

	/**
	 * Adds an option parameter to this parameterized header. Note that only one instance of a specified parameter can be set at
	 * any one time. If a parameter with the same name is set, the previously set parameter will be replaced.
	 *
	 * @param name  the new name of the parameter to be set.
	 * @param value the new value of the parameter to be set.
	 * @throws ParseException if the parameter is invalid
	 */
	@Override
	public void setParameter(String name, String value)
		throws ParseException
	{
		if (name == null) throw new NullPointerException("name");
		int i = getIndex(name);
		if (i == -1)
		{
			// A new name is appended, so parameters keep their insertion order.
			entries.add(new NameValue(name, value));
		}
		else
		{
			NameValue nv = entries.get(i);
			// An existing entry is updated in place. It keeps its position and the spelling of the
			// name it was first stored with.
			nv.setValue(value);
		}
	}

	/**
	 * Adds an option parameter to this parameterized header. Note that only one instance of a specified parameter can be set at
	 * any one time. If a parameter with the same name is set, the previously set parameter will be replaced.
	 *
	 * @param nameValue the new parameter to be set.
	 */
	@Override
	public void setNameValue(NameValue nameValue)
	{
		if (nameValue == null) throw new NullPointerException("entry");
		int i = getIndex(nameValue.getName());
		if (i == -1)
		{
			entries.add(nameValue);
		}
		else
		{
			// The replacement goes in at the same index, so the parameter order is unchanged.
			entries.remove(i);
			entries.add(i, nameValue);
		}
	}

	/**
	 * Returns the parameter with the specified name.
	 *
	 * @param name the name of the parameter to be returned.
	 * @return the parameter entry, or null if there is no such parameter.
	 */
	@Override
	public NameValue getNameValue(String name)
	{
		int i = getIndex(name);
		if (i == -1) return null;
		return entries.get(i);
	}

	/**
	 * Removes a parameter from this parameterized header.
	 *
	 * @param name the name of the parameter to delete.
	 */
	@Override
	public void removeParameter(String name)
	{
		int i = getIndex(name);
		if (i == -1) return;
		entries.remove(i);
	}

	/**
	 * Returns an Iterator over the names (Strings) of this parameterized header.
	 *
	 * @return an Iterator over all the parameter names in this parameterized header.
	 */
	@Override
	public Iterator<String> getParameterNames()
	{
		ArrayList<String> result = new ArrayList<String>(entries.size());
		for (int i = 0; i < entries.size(); i++)
			result.add(entries.get(i).getName());
		// Returns a snapshot: parameters changed later do not show up in this iterator.
		return result.iterator();
	}

	@Override
	public Iterator<NameValue> getNameValues()
	{
		// This is a live iterator; removing through it removes the parameter from the header.
		return entries.iterator();
	}

	/**
	 * Returns true if the two parameterized headers are equal in all respects and false otherwise.
	 *
	 * @param other the object to compare equality to.
	 * @return true if the object to compare is equal to self, false otherwise.
	 */
	@Override
	public boolean equals(Object other)
	{
		if (other instanceof ParameterizedHeader)
		{
			ParameterizedHeader otherP = (ParameterizedHeader) other;
			// The comparison is ordered, so the same parameters in a different order are not
			// equal.
			return this == otherP || entries.equals(otherP.entries);
		}
		else return false;
	}

	protected int getIndex(String name)
	{
		for (int i = 0; i < entries.size(); i++)
		{
			NameValue nv = entries.get(i);
			// The identity check is a shortcut. Otherwise keysMatch decides, so by default "Tag"
			// and "tag" find the same entry.
			if (name == nv.getName() || keysMatch(name, nv.getName())) return i;
		}
		return -1;
	}

	protected boolean keysMatch(String testkey, String key)
	{
		// Subclasses can override this to change how parameter names are matched.
		return testkey.equalsIgnoreCase(key);
	}
}
