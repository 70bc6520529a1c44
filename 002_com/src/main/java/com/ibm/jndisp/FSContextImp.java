package com.ibm.jndisp;

import com.ibm.jndisp.exception.JNDIConfigurationException;
import com.ibm.jndisp.exception.JNDIContextNotEmptyException;
import com.ibm.jndisp.exception.JNDIInvalidNameException;
import com.ibm.jndisp.exception.JNDILimitExceededException;
import com.ibm.jndisp.exception.JNDINameAlreadyBoundException;
import com.ibm.jndisp.exception.JNDINameNotFoundException;
import com.ibm.jndisp.exception.JNDINamingException;
import com.ibm.jndisp.exception.JNDINotContextException;
import com.ibm.jndisp.exception.JNDIOperationNotSupportedException;
import com.ibm.jndisp.util.ByteArrayRef;
import com.ibm.jndisp.util.TextArrayRef;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * FSContextImp implements the certain methods of the JNDI
 * Context class necessary to provide access to the Zalnenex Filesystem Service
 * Provider.
 * 
 *  
 */
public class FSContextImp extends JNDICommonUtils implements Context
{
	private String repRoot;
	/**
	 * Static, so the most recently built root context sets the instance name seen by every context
	 * in the JVM.
	 */
	private static String instanceName = "";

	/**
	 * Any platform whose name lacks "windows" is treated as Unix and skips the path length checks.
	 */
	private static final boolean isUnix = System.getProperty("os.name").toLowerCase(Locale.ENGLISH).indexOf("windows") < 0;
	/**
	 * Static and changed by any root constructor given win_max_len, so the last configured value
	 * applies to all contexts.
	 */
	private static int WINDOWS_FILE_LIMIT = 240;
	
	private static final String ZALNENEX_FILE_REPOSITORY = "alphabloxfile:";

	/**
	 * Constructor for the root of the tree which reads all of the parameters
	 * necessary to operate as a "repository"
	 * 
	 * @param newEnv the environment in which the context operates
	 * @throws NamingException
	 */
	public FSContextImp(Hashtable newEnv) throws NamingException
	{
		if (newEnv == null)
			throw new JNDIConfigurationException(-916, messageHandler);

		// Work on a copy so later changes to the caller's table do not reach this context.
		this.env = (Hashtable) newEnv.clone();
		super.init();
		verifyRepository();
		rootLevel = new CompositeName();
		// The key is looked up in lower case, so the environment must hold "instancename" rather
		// than the mixed-case constant.
		instanceName = (String) env.get(FSConstants.INSTANCENAME_PROP.toLowerCase(Locale.ENGLISH));
		if (instanceName == null)
		{
			instanceName = "ZalnenexAnalytics";
		}
		String limit = (String) env.get("win_max_len");
		if (limit != null)
			WINDOWS_FILE_LIMIT = Integer.parseInt(limit);

		FSBindingTranslator btrans = new FSBindingTranslator();
		btrans.init();
	}

	/**
	 * Returns the current instance name for the repository
	 * @return the instance name
	 */
	public static String getInstanceName()
	{
		return instanceName;
	}

	/**
	 * Constructs an FSContext for the provided location
	 * 
	 * @param previousContext An context generated when constructing the tree's
	 *            root node, or navigating to another node
	 * @param newLevel The location the context represents
	 */
	private FSContextImp(FSContextImp previousContext, Name newLevel)
	{
		// Child contexts skip verification and reuse the root's already checked repository path.
		env = (Hashtable) previousContext.env.clone();
		repRoot = previousContext.repRoot;
		rootLevel = (CompositeName) newLevel.clone();
	}

	/**
	 * Verifies that the filesystem location configured as the repository: is
	 * valid, exists, is a directory, and is readable and writeable
	 * 
	 * @throws NamingException
	 */
	private void verifyRepository() throws NamingException
	{
		String currentKey;
		Enumeration en = env.keys();
		while (en.hasMoreElements())
		{
			currentKey = (String) en.nextElement();

			// The provider URL key is matched without regard to case; if several keys match, the
			// last one seen wins.
			if (currentKey.equalsIgnoreCase(Context.PROVIDER_URL))
			{
				repRoot = (String) env.get(currentKey);

				// The prefix is compared in lower case, so "ZalnenexFile:" is accepted and
				// removed as well.
				if (repRoot.toLowerCase(Locale.ENGLISH).startsWith(ZALNENEX_FILE_REPOSITORY))
					repRoot = repRoot.substring(ZALNENEX_FILE_REPOSITORY.length());
				else
					throw new JNDIConfigurationException(-958, messageHandler);
			}
		}

		if (repRoot == null)
			throw new JNDIConfigurationException(-943, messageHandler);

		repRoot = FSContextUtil.fixDirectory(repRoot);

		File file = new File(repRoot);
		if (!file.exists())
			throw new JNDINamingException(-944, new Object[] { file.getAbsolutePath() }, messageHandler);
		if (!file.isDirectory())
			throw new JNDINamingException(-945, new Object[] { file.getAbsolutePath() }, messageHandler);
		if (!file.canRead())
			throw new JNDINamingException(-946, new Object[] { file.getAbsolutePath() }, messageHandler);
		if (!file.canWrite())
			throw new JNDINamingException(-947, new Object[] { file.getAbsolutePath() }, messageHandler);
		// Normalise to a trailing separator so paths can be built as repRoot plus a relative name.
		repRoot = file.toString();
		if (!repRoot.endsWith(File.separator))
			repRoot += File.separator;
	}

	/** @see javax.naming.Context#lookup(java.lang.String) */
	public Object lookup(String path) throws NamingException
	{
		return lookup(new CompositeName(path));
	}

	/** @see javax.naming.Context#lookup(javax.naming.Name) */
	public Object lookup(Name name) throws NamingException
	{
		// Leading empty components are skipped so the rest of the name is still resolved
		while (name.size() > 1 && name.get(0).equals(""))
			name = name.getSuffix(1);
		// Return the current node if accessed with an empty name
		if (name.size() == 0 || name.get(0).equals(""))
			return new FSContextImp(this, rootLevel);

		NameEx lookupName = getFullContext(name);

		// construct the filesystem location from the current location
		File file = new File(repRoot, FSBindingTranslator.translate(lookupName));

		// discover what type of object is being requested
		int type = FSContextUtil.getDataType(file, lookupName);
		switch (type)
		{
			case FSConstants.TYPE_UNKNOWN :
			{
				// Unsupported file type
				throw new JNDIOperationNotSupportedException(-905, messageHandler);
			}

			case FSConstants.TYPE_CONTAINER :
			{
				// a new node needs to be returned
				return new FSContextImp(this, lookupName);
			}
			
			case FSConstants.TYPE_BINARY :
			{
				// need to build a ByteArrayRef from the file
				try
				{
					return FSContextUtil.readByteArrayRefFromFile(file);
				}
				catch (FileNotFoundException e)
				{
					NamingException ne = new JNDINameNotFoundException(-976, new String[]
					{ lookupName.toString() }, messageHandler);
					ne.setRootCause(e);
					throw ne;
				}
				catch (IOException e)
				{
					NamingException ne = new JNDINamingException(-948, new Object[]
					{ lookupName.toString() }, messageHandler);
					ne.setRootCause(e);
					throw ne;
				}
			}
			
			case FSConstants.TYPE_PROPMAP :
			{
				// need to build a map from the file
				try
				{
					return FSContextUtil.readMapFromFile(file, getEncoding());
				}
				catch (FileNotFoundException e)
				{
					NamingException ne = new JNDINameNotFoundException(-976, new String[]
					{ lookupName.toString() }, messageHandler);
					ne.setRootCause(e);
					throw ne;
				}
				catch (IOException e)
				{
					NamingException ne = new JNDINamingException(-948, new Object[]
					{ lookupName.toString() }, messageHandler);
					ne.setRootCause(e);
					throw ne;
				}
			}

			case FSConstants.TYPE_TEXTFILE :
			{
				// need to build a TextArrayRef from the file
				try
				{
					String encoding = getEncoding();
					return FSContextUtil.readTextArrayRefFromFile(file, encoding);
				}
				catch (FileNotFoundException e)
				{
					NamingException ne = new JNDINameNotFoundException(-976, new String[]
					{ lookupName.toString() }, messageHandler);
					ne.setRootCause(e);
					throw ne;
				}
				catch (IOException e)
				{
					NamingException ne = new JNDINamingException(-948, new Object[]
					{ lookupName.toString() }, messageHandler);
					ne.setRootCause(e);
					throw ne;
				}
			}
			
			default :
			{
				throw new JNDINamingException(-959, messageHandler);
			}

		}
	}

	/** @see javax.naming.Context#bind(java.lang.String, java.lang.Object) */
	public void bind(String name, Object obj) throws NamingException
	{
		bind(new CompositeName(name), obj);
	}

	/** @see javax.naming.Context#bind(javax.naming.Name, java.lang.Object) */
	public void bind(Name name, Object obj) throws NamingException
	{
		if (name.isEmpty())
			throw new JNDIInvalidNameException(-907, messageHandler);

		NameEx bindName = getFullContext(name);

		String encoding = getEncoding();

		// Checked before the file itself, so a missing parent reports not found rather than
		// already bound.
		if (!parentContextExists(name))
			throw new JNDINameNotFoundException(-976, new String[]
			{ bindName.toString() }, messageHandler);

		File file = new File(repRoot, FSBindingTranslator.translate(bindName));

		if (file.exists())
			throw new JNDINameAlreadyBoundException(-975, new String[]
			{ bindName.toString() }, messageHandler);

		int fileLength = file.toString().length();
		// On Windows the full path must not exceed the limit; a path exactly at the limit is still
		// allowed.
		if (!isUnix && fileLength > WINDOWS_FILE_LIMIT)
			throw new JNDILimitExceededException(-956, new Object[]
			{ bindName.toString(), new Integer(WINDOWS_FILE_LIMIT) }, messageHandler);

		if (obj instanceof Map)
		{
			try
			{
				FSContextUtil.writeMapToFile((Map) obj, file, encoding);
			}
			catch (IOException e)
			{
				NamingException ne = new JNDINamingException(-949, new Object[]
				{ bindName.toString() }, messageHandler);
				ne.setRootCause(e);
				throw ne;
			}
		}
		else
		{
			// Only Map, ByteArrayRef and TextArrayRef can be stored; anything else is rejected
			// before a file is written.
			if (!(obj instanceof ByteArrayRef) && !(obj instanceof TextArrayRef))
				throw new JNDIOperationNotSupportedException(-905, messageHandler);

			try
			{
				if (obj instanceof ByteArrayRef)
					FSContextUtil.writeByteArrayRefToFile((ByteArrayRef) obj, file);
				else
					FSContextUtil.writeTextArrayRefToFile((TextArrayRef) obj, file, encoding);
			}
			catch (IOException e)
			{
				NamingException ne = new JNDINamingException(-949, new Object[]
				{ bindName.toString() }, messageHandler);
				ne.setRootCause(e);
				throw ne;
			}
		}
	}
	
	/** @see javax.naming.Context#rebind(java.lang.String, java.lang.Object) */
	public void rebind(String name, Object obj) throws NamingException
	{
		rebind(new CompositeName(name), obj);
	}

	/**
	 * @see javax.naming.Context#rebind(javax.naming.Name, java.lang.Object)
	 */
	public void rebind(Name name, Object obj) throws NamingException
	{
		if (name.isEmpty())
			throw new JNDIInvalidNameException(-907, messageHandler);

		NameEx rebindName = getFullContext(name);

		File file = new File(repRoot, FSBindingTranslator.translate(rebindName));

		// The old file is deleted before bind runs, so if bind then fails the old binding is
		// already gone.
		if (file.exists() && !file.delete())
			throw new JNDINamingException(-950, new Object[]
			{ rebindName.toString() }, messageHandler);

		bind(name, obj);
	}

	/** @see javax.naming.Context#unbind(java.lang.String) */
	public void unbind(String name) throws NamingException
	{
		unbind(new CompositeName(name));
	}

	/** @see javax.naming.Context#unbind(javax.naming.Name) */
	public void unbind(Name name) throws NamingException
	{
		if (name.isEmpty())
			throw new JNDIInvalidNameException(-907, messageHandler);

		NameEx deleteName = getFullContext(name);

		if (!parentContextExists(name))
			throw new JNDINameNotFoundException(-976, new String[]
			{ deleteName.toString() }, messageHandler);

		File file = new File(repRoot, FSBindingTranslator.translate(deleteName));
		// Unbinding a missing name succeeds, keeping unbind repeatable.
		if (!file.exists())
		{
			// return quietly if the file doesn't exist since it was supposed to
			// be unbound
			return;
		}

		if (file.isDirectory())
		{
			throw new JNDINamingException(-906, messageHandler);
		}
		else
		{
			if (!file.delete())
			{
				// if we could not delete the file, determine if it is due to
				// permissions or concurrently in use
				if (!file.canWrite())
					throw new JNDINamingException(-957, new Object[]
					{ deleteName.toString() }, messageHandler);
				else
					throw new JNDINamingException(-950, new Object[]
					{ deleteName.toString() }, messageHandler);
			}
		}
	}

	/** @see javax.naming.Context#rename(java.lang.String, java.lang.String) */
	public void rename(String oldName, String newName) throws NamingException
	{
		rename(new CompositeName(oldName), new CompositeName(newName));
	}

	/** @see javax.naming.Context#rename(javax.naming.Name, javax.naming.Name) */
	public void rename(Name oldName, Name newName) throws NamingException
	{
		if (oldName.isEmpty() || newName.isEmpty())
			throw new JNDIInvalidNameException(-907, messageHandler);

		NameEx fullOldName = getFullContext(oldName);
		NameEx fullNewName = getFullContext(newName);

		// Check that the old and new names have the same number of items
		int oldSize = fullOldName.size();
		int newSize = fullNewName.size();
		// Only renames within the same parent are supported; a name of another depth or another
		// parent is refused.
		if (oldSize != newSize)
			throw new JNDIOperationNotSupportedException(-902, messageHandler);

		// Check that they both have the same base name
		String oldContext = fullOldName.getPrefixString(oldSize - 1);
		String newContext = fullNewName.getPrefixString(newSize - 1);
		if (!oldContext.equals(newContext))
			throw new JNDIOperationNotSupportedException(-902, messageHandler);

		File oldFile = new File(repRoot, FSBindingTranslator.translate(fullOldName));
		File newFile = new File(repRoot, FSBindingTranslator.translate(fullNewName));

		// verify that the source exists
		if (!oldFile.exists())
			throw new JNDINameNotFoundException(-976, new String[]
			{ fullOldName.toString() }, messageHandler);

		// verify that the destination doesn't exist
		if (newFile.exists())
			throw new JNDINameAlreadyBoundException(-975, new String[]
			{ fullNewName.toString() }, messageHandler);

		// The rename is done by File.renameTo, whose result is the only failure signal.
		if (!oldFile.renameTo(newFile))
		{
			throw new JNDINamingException(-951, new Object[]
			{ fullOldName.toString() }, messageHandler);
		}
	}

	/**
	 * @see javax.naming.Context#list(java.lang.String)
	 */
	public NamingEnumeration list(String name) throws NamingException
	{
		return list(new CompositeName(name));
	}

	/**
	 * @see javax.naming.Context#list(javax.naming.Name)
	 */
	public NamingEnumeration list(Name name) throws NamingException
	{
		NameEx listName = getFullContext(name);

		File file = new File(repRoot, FSBindingTranslator.translate(listName));
		List names = new ArrayList();
		List classNames = new ArrayList();

		if (file.exists())
		{
			if (file.isDirectory())
			{
				// read the names from the filesystem, then add the special names
				FSBindingTranslator.reverseTranslate(file, repRoot, listName, names, classNames);
				FSBindingTranslator.addSpecialNames(names, classNames, listName, repRoot);

				return new FSContextUtil.ListOfNames(names.iterator(), classNames.iterator());
			}
			else
			{
				throw new JNDINotContextException(-970, new String[]
				{ listName.toString() }, messageHandler);
			}
		}
		else
		{
			// A special name can be listed even when no folder exists for it; the result then
			// holds only the special names.
			if (FSBindingTranslator.isSpecialName(listName))
			{
				// a special name has no folder of its own, so only the special
				// names are listed
				FSBindingTranslator.addSpecialNames(names, classNames, listName, repRoot);

				return new FSContextUtil.ListOfNames(names.iterator(), classNames.iterator());
			}
			else
			{
				throw new JNDINameNotFoundException(-976, new String[]
				{ listName.toString() }, messageHandler);
			}
		}
	}

	/**
	 * @see javax.naming.Context#listBindings(java.lang.String)
	 */
	public NamingEnumeration listBindings(String name) throws NamingException
	{
		throw new JNDINamingException(-903, messageHandler);
	}

	/**
	 * @see javax.naming.Context#listBindings(javax.naming.Name)
	 */
	public NamingEnumeration listBindings(Name name) throws NamingException
	{
		throw new JNDINamingException(-903, messageHandler);
	}

	/** @see javax.naming.Context#destroySubcontext(java.lang.String) */
	public void destroySubcontext(String path) throws NamingException
	{
		destroySubcontext(new CompositeName(path));
	}

	/** @see javax.naming.Context#destroySubcontext(javax.naming.Name) */
	public void destroySubcontext(Name name) throws NamingException
	{
		if (name.isEmpty())
			throw new JNDIInvalidNameException(-907, messageHandler);

		NameEx destroyName = getFullContext(name);

		if (!parentContextExists(name))
			throw new JNDINameNotFoundException(-976, new String[]
			{ destroyName.toString() }, messageHandler);

		File file = new File(repRoot, FSBindingTranslator.translate(destroyName));

		// return quietly if the file doesn't exist since it was supposed to be
		// destroyed
		if (!file.exists())
			return;

		if (file.isDirectory())
		{
			// list is given the relative name, so isContextEmpty gets the full name to rebuild
			// each child's full path.
			if (isContextEmpty(list(name), destroyName.toString()))
			{
				// the servers folder is never removed
				if (destroyName.toString().equals("servers"))
					return;

				if (!file.delete())
					throw new JNDIConfigurationException(-952, new Object[]
					{ destroyName.toString() }, messageHandler);
			}
			else
			{
				throw new JNDIContextNotEmptyException(-969, new String[]
				{ destroyName.toString() }, messageHandler);
			}
		}
		else
		{
			throw new JNDINotContextException(-970, new String[]
			{ destroyName.toString() }, messageHandler);
		}
	}

	/**
	 * Determines whether a Context is empty or not. Special names do not count
	 * as content.
	 * 
	 * @param en the NamingEnumeration you want to test for emptiness
	 * @param destroyName the full name of the context being tested
	 * @return true if the NamingEnumeration does not contain any Names other
	 *         than special names, or false if it does
	 * @throws NamingException
	 */
	private boolean isContextEmpty(NamingEnumeration en, String destroyName) throws NamingException
	{
		while (en.hasMore())
		{
			NameClassPair pair = (NameClassPair) en.next();
			Name binding;
			// The initial level of the tree is the empty string. Relative
			// naming is not purely a substring of the initial level and
			// separator
			if (destroyName.length() == 0)
				binding = new CompositeName(pair.getName());
			else
				binding = new CompositeName(destroyName + '/' + pair.getName());

			// special names do not keep the context from being empty
			if (FSBindingTranslator.isSpecialName(binding))
				continue;

			return false;
		}

		return true;
	}

	/** @see javax.naming.Context#createSubcontext(java.lang.String) */
	public Context createSubcontext(String name) throws NamingException
	{
		return createSubcontext(new CompositeName(name));
	}

	/** @see javax.naming.Context#createSubcontext(javax.naming.Name) */
	public Context createSubcontext(Name name) throws NamingException
	{
		if (name.isEmpty())
			throw new JNDIInvalidNameException(-907, messageHandler);

		NameEx createName = getFullContext(name);

		// return a context without creating a folder for special contexts
		if (FSBindingTranslator.isSpecialName(createName))
			return new FSContextImp(this, createName);

		if (!parentContextExists(name))
			throw new JNDINameNotFoundException(-976, new String[]
			{ createName.toString() }, messageHandler);

		File file = new File(repRoot, FSBindingTranslator.translate(createName));

		if (file.exists())
		{
			// an existing "data" folder is returned instead of being
			// reported as already bound
			if (createName.toString().equals("data"))
				return new FSContextImp(this, createName);

			throw new JNDINameAlreadyBoundException(-975, new String[]
			{ createName.toString() }, messageHandler);
		}
		else
		{
			if (!file.mkdir())
			{
				int fileLength = file.toString().length();
				// This check runs only after mkdir fails and uses >=, unlike bind, which allows a
				// path at the limit.
				if (!isUnix && fileLength >= WINDOWS_FILE_LIMIT)
					throw new JNDILimitExceededException(-955, new Object[]
					{ createName.toString(), new Integer(WINDOWS_FILE_LIMIT) }, messageHandler);
				else
					throw new JNDINamingException(-953, new Object[]
					{ createName.toString() }, messageHandler);
			}
		}
		return new FSContextImp(this, createName);
	}
	
	/**
	 * Close anything created by this context
	 * 
	 * @throws NamingException
	 */
	public void close() throws NamingException
	{
		super.close();
	}

	/**
	 * Determine the location for a context
	 * 
	 * @param context The location which will be appended to the full name of
	 *            the current object
	 * @return A NameEx name specifying the full location of the context
	 * @throws InvalidNameException
	 */
	private NameEx getFullContext(Name context) throws InvalidNameException
	{
		// create a CompositeName representing the sub context
		CompositeName newBinding = (CompositeName) context.clone();
		// insert the root name and all names up the tree to the beginning of
		// the new name
		newBinding.addAll(0, rootLevel);
		return new NameEx(newBinding);
	}

	/**
	 * Verifies that the parent of a name is an existing context
	 * 
	 * @param name the name whose parent we want to verify
	 * @return true if the parent is a context or could not be looked up for a
	 *         reason other than not being found, false otherwise
	 */
	private boolean parentContextExists(Name name)
	{
		try
		{
			// Looks up every part but the last; a single-part name gives the empty name, which is
			// always this context.
			Object obj = lookup(name.getPrefix(name.size() - 1));
			return (obj instanceof Context ? true : false);
		}
		catch (NameNotFoundException e)
		{
			return false;
		}
		catch (NamingException e)
		{
			// Lookup errors other than not found count as the parent existing, so the caller goes
			// on to the file checks.
			return true;
		}
	}
}
