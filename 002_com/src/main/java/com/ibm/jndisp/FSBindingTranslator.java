package com.ibm.jndisp;

import com.ibm.jndisp.exception.JNDINamingException;
import com.ibm.jndisp.util.MutableString;

import java.io.File;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingException;

/**
 * Rules for translating Names into file paths.
 * The name of this class is misleading. This class is responsible for
 * translating Names into file names, and vice-versa.
 */
class FSBindingTranslator extends JNDICommonUtils {

	/*
	   HOW TO ADD A NEW MAPPING:

	   Create a subclass of FSBindingTranslator and override
	   mapToFile and mapToName.

	   Add the class name of this new subclass to the list of
	   translator names in the init() method. Translators are tried
	   in the order of that list.
	   */

	// reusable pattern for matching directory/file
	final Pattern propertyPattern =
		Pattern.compile(".+/(.+)/(.+).properties");


	// Files that are never bound into the repository
	private final static String[] NONREPOSITORY_FILES = {
		"version.properties",
		"data/dspropdesc.properties",
		"applications/terminology.propold",
		"users/userpropdesc_backup.properties",
		"remote",
		"jsptemp",
		"temp",
		"html",
		"fragments",
		"servlets",
		"xsl",
		"theme",
		"applications/context.properties",
		"font",
		"templates",
	};

	// Any names to be added to the file listing,
	// to support the existence of some special property files.
	private final static String[] SPECIAL_REPOSITORY_NAMES = {
		"usersuserpropdesc",
		"applicationsbloxpeermapping",
		"applicationsapppropdesc",
		"applicationsterminology",
		"servers/cubemgr",
		"servers/contentmgr"
	};

	private static FSBindingTranslator translators[];

	public FSBindingTranslator() {
	}

	/**
	 * The public interface for this translation.
	 * Translates a Name into a relative file path
	 * according to the provided list of translators.
	 * @return a string representing a file path.
	 * @throws NamingException if there is no translation to a file path.
	 */
	public static String translate(Name lookup) throws NamingException {
	    // Translators are tried in init() order and the first non-null result wins, so a specific
	    // translator must come before the catch-all base class, which maps every name.
	    for(int i=0; i<translators.length; i++) {
	        FSBindingTranslator translator=translators[i];
	        StringBuffer filename=translator.mapToFile(lookup);
	        if(filename != null) {
	            String filenameStr=filename.toString();
				return fixFilename(filenameStr);
			}
	    }
	    // Reached only when every translator returned null; the base translator never returns
	    // null, so this happens only if it is absent from the list.
	    throw new JNDINamingException(-959, messageHandler);
	}

	protected static String fixFilename(String filename) {
		if(File.separatorChar=='\\') {
			// Names are joined with '/' while translators append File.separator, so one path can
			// hold both; this makes every separator native.
			return filename.replace('/', File.separatorChar);
		} else {
			return filename.replace('\\', File.separatorChar);
		}
	}

	/**
	 * The public interface for this reverse translation.
	 * Translates a File into a relative
	 * name according to the provided list of reverse translators.
	 * <p>
	 * For every name appended to result, the corresponding class name
	 * is appended to classResult.
	 * @param listName a name of more than one component representing
	 *  a directory, or an empty list.
	 * @param result the list for names to be appended to by this method
	 * @param classResult the list for class names to be appended by this method
	 */
	public static void reverseTranslate(File directory, String repRoot,
	                                    Name listName, List result, List classResult) {
	    // directory.list() returns null when the directory is missing or unreadable, and the loop
	    // below would then throw NullPointerException.
	    String[] files = directory.list();
	    String listNameAsString=null;
	    String listNameString=null;
        // One buffer is reused for every entry; mapToName may shorten or rewrite it in place, so
        // it is cleared and refilled before each file.
        MutableString filename=new MutableString(300);
	    for (int i = 0; i < files.length; i++) {
	        filename.clear();
	        filename.append(getBase(directory, repRoot).toString());
	        filename.append(files[i]);

	        File file=new File(directory, files[i]);
            // Excluded paths are matched on the full repository-relative name, e.g.
            // "applications/context.properties", not on the bare file name.
            if (isNonRepositoryFile(filename.toString())) {
                continue;
            }
            for(int j=0; j<translators.length; j++) {
                FSBindingTranslator translator=translators[j];
                // As in translate(), the first translator that returns a name decides the entry,
                // and the break below stops the rest from adding it again.
                String name=translator.mapToName(filename);
                if(name != null) {
                    if(listName.isEmpty()) {
                        result.add(name);
                        classResult.add(FSContextUtil.getClassName(file));
                        break;
                    }
                    // Computed once per call, on the first file that maps, since listName does not
                    // change inside the loop.
                    if(listNameAsString==null) {
                        listNameAsString = listName.toString();
                        // useful for matching names with '/'
                        listNameString=new StringBuffer().append(listNameAsString).append('/').toString();
                    }
                    // The trailing '/' keeps a list of "a/b" from matching a sibling such as
                    // "a/bc/...".
                    if(name.startsWith(listNameString)) {
                        // Below an infoapp context each "name.xml" and "name.xml_fragment" file
                        // becomes a "name" subcontext rather than a leaf entry.
                        if ((name.endsWith("/xml") || name.endsWith("/xml_fragment")) &&
                                (listNameString.startsWith("users/") ||
                                 listNameString.startsWith("applications/") ||
                                 listNameString.startsWith("groups/")) && listNameAsString.endsWith("infoapp")) {
                            //We are doing a list on "xxx/app" and we found an infoapp.xml/infoapp.xml_fragment
                            //We make the infoapp part a context
                            name = name.substring(0, name.lastIndexOf('/')).substring(listNameString.length());
                            // A name with both an xml and an xml_fragment file yields one context,
                            // so the second is skipped here.
                            if(!result.contains(name)) {
                                result.add(name);
                                classResult.add("javax.naming.Context");
                            }
                        } else {
                            result.add(name.substring(listNameString.length()));
                            classResult.add(FSContextUtil.getClassName(file));
	                    }
                    }
                    break;
                }
            }
	    }
	}

	/**
	 * Returns the relative repository directory portion
	 * of the given directory relative to the repositoryRoot.
	 * @return a path terminating with "/" for non-empty strings, or an
	 *  empty string "".
	 */
	public static String getBase(File directory, String repRoot) {
	    String dirStr=directory.getPath();
	    // The repository root is taken to end in a separator, so a directory one character shorter
	    // is the root itself, with an empty base.
	    if(dirStr.length()==repRoot.length()-1)
	        return "";
        // This assumes directory lies inside repRoot; the root prefix is cut off by length and not
        // compared.
        String base=dirStr.substring(repRoot.length());
	    // Backslashes become '/' so names built from this base use one separator on every
	    // platform.
	    base = base.replaceAll("\\\\", "/");
	    if(!base.endsWith("/")) return new StringBuffer().append(base).append("/").toString();
	    return base;
    }

	/**
	 * Converts a Name to a filename.<br>
	 * E.g. "foo/bar/properties"==>"foo/bar/bar.properties".
	 * @return A StringBuffer containing the relative path to the
	 * file; subclasses return null if no mapping is done. If you
	 * need to create a String, call toString().
	 */
	protected StringBuffer mapToFile(Name lookup) {
		// An empty name maps to an empty path, the repository root.
		int size = lookup.size();
		StringBuffer result;
		if (size == 0) {
			result = new StringBuffer();
		}
		else if (lookup.get(size - 1).equals("properties")) {
			// "foo/bar/properties" gives prefix "foo/bar", then the separator, then the
			// second-to-last component: "foo/bar/bar.properties". A one-component name
			// "properties" would make get(size - 2) throw.
			result = new StringBuffer(300);
			if (lookup instanceof NameEx)
				((NameEx)lookup).getPrefixString(result, size - 1);
			else
				result.append(lookup.getPrefix(size - 1));
			result.append(File.separator);
			result.append(lookup.get(size - 2));
			result.append(".properties");
		}
		else
			result = new StringBuffer(lookup.toString());
		return result;
	}

	/**
	 * Converts a filename to a Name.
	 * @param filename A relative path using '/' to separate the
	 *  different filename parts.
	 * @return a relative Name; subclasses return null if <i>filename</i>
	 *  is not translatable with that translator.
	 */
	protected String mapToName(MutableString filename) {
		// Any file not ending in ".properties" keeps its path as its name, so this base translator
		// never returns null and must stay last in the list.
		if (!filename.endsWith(".properties")) {
			return filename.toString();
		}

		// ends with properties!

		int index;
		String finenameStr=filename.toString();
		// The pattern needs at least two directories before the file name, e.g.
		// "x/foo/foo.properties" gives groups "foo" and "foo".
		Matcher m=propertyPattern.matcher(finenameStr);
		if(m.matches()) {
		    String root=m.group(1);
		    String fileName=m.group(2);
		    // Only "dir/name.properties" with a matching name turns into "dir/properties"; a
		    // properties file named differently from its directory keeps its file name.
		    if(root.equals(fileName)) {
	            index = filename.lastIndexOf('/');
	            filename.setLength(index+1);
	            filename.append("properties");
	            return filename.toString();
		    } else {
		        return filename.toString();
		    }
		}

		// doesn't match pattern
        index = filename.lastIndexOf('/');
        // With fewer than two directories, e.g. "foo/bar.properties", the file part becomes
        // "properties": "foo/properties". A top-level "x.properties" has no '/', so index is -1
        // and the result is just "properties".
        filename.setLength(index+1);
        filename.append("properties");
        return filename.toString();
	}

	public static boolean isSpecialName(Name name) {
	    // Exact matches against the special names come first, before the infoapp check.
	    String special=name.toString();
		for(int i=0; i<SPECIAL_REPOSITORY_NAMES.length; i++) {
			if (special.equals(SPECIAL_REPOSITORY_NAMES[i])) {
			    return true;
			}
		}
		// Entries inside an "infoapp" context below applications, users
		// or groups are special as well.
		try {
		    // A name with one component makes get(size - 2) fail; the catch below turns that into
		    // false. An empty name fails at get(0) the same way.
		    String nameRoot=name.get(0);
		    if((nameRoot.equals("applications") ||
		        nameRoot.equals("users") ||
		        nameRoot.equals("groups")) &&
		        name.get(name.size()-2).equals("infoapp")) {
		        return true;
		    }
		} catch(ArrayIndexOutOfBoundsException e) {}
		return false;
	}

	/**
	 * Consults SPECIAL_REPOSITORY_NAMES
	 * to determine if any "special" names are appropriate for this list
	 * of <code>Object</code>s.<br> A "special" name is a name that is in one place
	 * in the Repository directory structure, but is in another place in the
	 * file system.<br>
	 * For example, the properties file "users/userpropdesc.properties"
	 * is listed in the Repository root directory as "usersuserpropdesc".
	 * <p>
	 *
	 * @param list the list of String to which to add special name elements.
	 * @param classList the list of class names, corresponding to <i>list</i>.
	 * @param name the Name representing the current context;
	 * if "", we add SPECIAL_REPOSITORY_NAMES[0-3].
	 * @param repRoot the repository root directory.
	 */
	public static void addSpecialNames(List list, List classList, Name name, String repRoot)
	throws NamingException {
	    // When the current context is itself a special name, only its properties entries are
	    // listed and the method returns.
	    String special = name.toString();

	    for (int i = 0; i < SPECIAL_REPOSITORY_NAMES.length; i++) {
			if (special.equals(SPECIAL_REPOSITORY_NAMES[i])) {
			    // Built through translate() so HardCodedTranslator gives the real location, e.g.
			    // "applications/apppropdesc.properties".
			    File file = new File(repRoot,
			                         translate(new CompositeName(new StringBuffer().append(special).append('/').append("properties").toString())));
			    if(file.exists()) {
			        list.add("properties");
			        classList.add("java.util.Map");
			    }
			    // Index 0 is "usersuserpropdesc", the only special name with a ".example" variant
			    // in HardCodedTranslator.
			    if(i==0) { // Add example properties listing for usersuserpropdesc
			        file = new File(repRoot,
                        translate(new CompositeName(new StringBuffer().append(special).append("/properties.example").toString())));
                    if(file.exists()) {
                        list.add("properties.example");
                        classList.add("java.util.Map");
                    }
			    }
			    return;
	        }
	    }
	    if(special.equals("")) {
			// The first four special names are the root-level aliases; the "servers/..." entries
			// are listed under "servers" instead.
			for(int i=0; i<4; i++) {
			    list.add(SPECIAL_REPOSITORY_NAMES[i]);
			    classList.add("javax.naming.Context");
			}
	    } else if (special.equals("servers")) {
	        list.add("cubemgr");
	        classList.add("javax.naming.Context");
            list.add("contentmgr");
            classList.add("javax.naming.Context");
		} else {
            // An entry inside an "infoapp" context lists its existing
            // xml and xml_fragment files.
            try {
                int size = name.size();
                // At least three components, e.g. "applications/x/infoapp/foo", where the
                // second-to-last is "infoapp".
                if (size >= 3 && name.get(size - 2).equals("infoapp")) {
                    String nameRoot=name.get(0);
                    if((nameRoot.equals("applications") ||
                        nameRoot.equals("users") ||
                        nameRoot.equals("groups"))) {

                        // translate(name) here gives the path for ".../infoapp/foo", and the file
                        // extensions are added to it directly.
                        File file1 = new File(repRoot,
                                translate(name) + ".xml");
                        File file2 = new File(repRoot,
                                translate(name) + ".xml_fragment");
                        if (file1.exists()) {
                            list.add("xml");
                            classList.add(BYTEREF_CLASS_STRING);
                        }
                        if (file2.exists()) {
                            list.add("xml_fragment");
                            classList.add(BYTEREF_CLASS_STRING);
                        }
                    }
                }
            } catch (ArrayIndexOutOfBoundsException e) { }
	    }
    }


	/**
	 * Check for files that are never to bind.
	 * @param filename the file name relative to the repository root
	 * directory,
	 *  without leading slashes "/"; e.g. "foo/bar.properties".
	 */
	protected static boolean isNonRepositoryFile(String filename) {
		for (int i = 0; i < NONREPOSITORY_FILES.length; i++) {
			if (filename.equals(NONREPOSITORY_FILES[i]))
				return true;
		}
		// Everything under "servers/" is hidden from directory listings; those names are reached
		// only through the hard-coded and server mappings.
		if (filename.startsWith("servers/"))
			return true;
		return false;
	}

	protected static boolean isEqualTo(Name lookup, int position, String str) {
		// Checking the bound first spares the exception for the usual too-short case; the catch
		// handles Name implementations that still throw.
		if (position >= lookup.size())
			return false;
		try {
		    String element=lookup.get(position);
			return (element != null && element.equals(str));
		} catch(ArrayIndexOutOfBoundsException e) { }
		return false;
	}

	protected static boolean endsWith(Name lookup, int position, String str) {
		if (position >= lookup.size())
			return false;
		try {
		    String element=lookup.get(position);
			return (element != null && element.endsWith(str));
		} catch(ArrayIndexOutOfBoundsException e) { }
		return false;
	}

	protected void init() {
	    String[] translatornames = {
			"com.ibm.jndisp.FSBindingTranslator$UsersGroupsTranslator",
			"com.ibm.jndisp.FSBindingTranslator$HardCodedTranslator",
			"com.ibm.jndisp.FSBindingTranslator$BookmarkTranslator",
			"com.ibm.jndisp.FSBindingTranslator$AutosaveTranslator",
			"com.ibm.jndisp.FSBindingTranslator$InfoAppXMLTranslator",
			"com.ibm.jndisp.FSBindingTranslator",
		};

		// The array is assigned before it is filled, so if a class fails to load, the entries
		// after it stay null and translate() would throw NullPointerException on them.
		translators = new FSBindingTranslator[translatornames.length];

		try {
			for(int i=0; i<translators.length; i++) {
			    // Each translator needs a public or package-visible no-argument constructor for
			    // newInstance().
			    translators[i]=(FSBindingTranslator)Class.forName(translatornames[i]).newInstance();
			}
		} catch(Exception e) {
			// Loading failures are only logged, not thrown.
			msg.send(6, FSContextUtil.getSPName(), -942, null, e);
		}
	}


    /**
     * Translates group and acl names, such as "groups/somegroup/properties",
     * "groups/somegroup/users" or "acls/someacl/groups", into file names,
     * and back. This maps the layout <code>foo/foo/properties</code> onto
     * the file <code>foo/foo.properties</code>.
     */
	static class UsersGroupsTranslator extends FSBindingTranslator {
	    protected StringBuffer mapToFile(Name lookup) {
		    // Only three-component names like "groups/g/properties" or "acls/a/users" are handled
		    // here.
		    if (lookup.size() != 3)
		        return null;

			// test:  "groups" or "acls"
			String firstElement=lookup.get(0);
			if (!firstElement.equals("groups") &&
				!firstElement.equals("acls")) {
					return null;
			}
			String lastElement=lookup.get(2);
			StringBuffer result = new StringBuffer(300);
			if (lastElement.equals("properties")) {
				if (lookup instanceof NameEx)
					((NameEx)lookup).getPrefixString(result, 2);
				else
					result.append(lookup.getPrefix(2));
				result.append("/");
				result.append(lookup.get(1));
				result.append(".");
				result.append("properties");
			} else if (lastElement.equals("users") || lastElement.equals("groups")) {
				// "groups/g/users" maps to "groups/g/users.properties".
				result.append(lookup.toString());
				result.append(".properties");
			} else
				result = null;
			return result;
		}

		/**
		 * Converts a filename to a Name.<br>
		 * E.g. "groups/foo/foo.properties"==>"groups/foo/properties".
		 * @return the Name as a String; if no mapping is done, null is returned.
		 */
		protected String mapToName(MutableString filename) {
		    // Here the count means path parts, e.g. "groups/foo/foo.properties" gives 3.
		    if(filename.countTokens('/', false)!=3)
		        return null;
		    int pos=0;
			String[] elements=new String[3];
			int i=0;
			while(i<elements.length && pos<filename.length()) {
				int next=filename.nextTokenBreak(pos, '/', false);
				elements[i]=filename.substring(pos, next);
				pos=next+1; i++;
			}

			if(elements[0].equals("groups") || elements[0].equals("acls")) {
				if(elements[2].equals(new StringBuffer().append(elements[1])
					.append(".properties").toString())) {
					int index=filename.lastIndexOf('/');
					filename.setLength(index+1);
					filename.append("properties");
					return filename.toString();
				} else if(elements[2].equals("users.properties") ||
						elements[2].equals("groups.properties")) {
					// Cutting at the last '.' gives "groups/foo/users.properties" →
					// "groups/foo/users".
					int index=filename.lastIndexOf('.');
					filename.setLength(index);
					return filename.toString();
				}
			}
			return null;
		}
	}

	static class HardCodedTranslator extends FSBindingTranslator {

		/**
		 * This array represents the tricky conversions that have to be
		 * hard-coded in the code.
		 */
		private static final String[] NAMES = {
			"usersuserpropdesc/properties",
			"usersuserpropdesc/properties.example",
			"applicationsbloxpeermapping/properties",
			"applicationsapppropdesc/properties",
			"applicationsterminology/properties",
			"servers/cubemgr/properties",
			"servers/contentmgr/properties"
		};

		private static final String[] OBJECTS = {
			"users/userpropdesc.properties",
			"users/userpropdesc.properties.example",
			"applications/bloxpeermapping.properties",
			"applications/apppropdesc.properties",
			"applications/terminology.properties",
			new StringBuffer().append("servers/")
			   .append(FSContextImp.getInstanceName())
			   .append( "/cubemgr.properties").toString(),
			new StringBuffer().append("servers/")
			   .append(FSContextImp.getInstanceName())
			   .append( "/contentmgr.properties").toString()
		};

		/**
		 * Converts a Name to a filename.<br>
		 * E.g. "applicationsapppropdesc/properties"==>"applications/apppropdesc.properties".
		 * @return A StringBuffer containing the relative path to the
		 * properties file; if no mapping is done, null is returned. If you
		 * need to create a String, call toString().
		 */
		protected StringBuffer mapToFile(Name lookup) {

		    String lookupString=lookup.toString();
			for(int i=0; i<NAMES.length; i++) {
				if(lookupString.equals(NAMES[i])) {
					// NAMES and OBJECTS are parallel arrays; an entry must be added at the same
					// index in both.
					return new StringBuffer(OBJECTS[i]);
				}
			}
			StringBuffer ms=null;
			if (lookup.size() == 3) {
				// Any other three-part "servers/<id>/properties" maps to
				// "servers/<id>/server.properties".
				if (lookupString.startsWith("servers/") &&
					lookupString.endsWith("/properties")) {
					ms = new StringBuffer(200);
					ms.append(lookup.getPrefix(lookup.size() - 1));
					ms.append("/server.properties");
				}
			}
			return ms;
		}

		/**
		 * Converts a filename to a Name.<br>
		 * E.g. "applications/apppropdesc.properties"==>"applicationsapppropdesc/properties".
		 * @return the Name as a String; if no mapping is done, null is returned.
		 */
		protected String mapToName(MutableString filename) {
			for(int i=0; i<OBJECTS.length; i++) {
				if(filename.equals(OBJECTS[i])) {
					return NAMES[i];
				}
			}
		    return null;
		}
	}

	static class BookmarkTranslator extends FSBindingTranslator {
		private static final String USER_GROUP = "_group";

		protected StringBuffer mapToFile(Name lookup) {
			try { // abort if expected elements aren't found
				int bookmark_pos=-1, prop_pos=-1, file_pos=-1;
				int pos_last=lookup.size()-1;
				String lookupString=lookup.toString();

				if(lookupString.startsWith("users/")) {
				    // The bookmark index is fixed by layout: for "users/" the "bookmark" component
				    // sits at index 4 or 5, and the bookmark name, "properties" and the file type
				    // follow it.
				    if(isEqualTo(lookup, 4, "bookmark")) {
						bookmark_pos = 5;
						prop_pos = 6;
						file_pos = 7;
					}
					else if(isEqualTo(lookup, 5, "bookmark")) {
						bookmark_pos = 6;
						prop_pos = 7;
						file_pos = 8;
					}
				} else if(lookupString.startsWith("applications/")) {
				    if (endsWith(lookup, 2, USER_GROUP)) {
				        if(isEqualTo(lookup, 3, "bookmark")) {
							bookmark_pos = 4;
							prop_pos = 5;
							file_pos = 6;
						} else if(isEqualTo(lookup, 4, "bookmark")) {
							bookmark_pos = 5;
							prop_pos = 6;
							file_pos = 7;
						}
						else if(isEqualTo(lookup, 5, "bookmark")) {
							bookmark_pos = 6;
							prop_pos = 7;
							file_pos = 8;
						}
				    } else {
				        if(isEqualTo(lookup, 3, "bookmark")) {
							bookmark_pos = 4;
							prop_pos = 5;
							file_pos = 6;
						} else if(isEqualTo(lookup, 4, "bookmark")) {
							bookmark_pos = 5;
							prop_pos = 6;
							file_pos = 7;
						}
				    }
				} else if(lookupString.indexOf("bookmark")>0) {
				    StringTokenizer tokenizer=new StringTokenizer(lookupString, "/");
				    int pos=1;
				    while(tokenizer.hasMoreTokens()) {
				        if(tokenizer.nextToken().equals("bookmark")) {
							bookmark_pos = pos;
							prop_pos = pos+1;
							file_pos = pos+2;
							break;
				        }
				        pos++;
				    }
				}

				if (bookmark_pos <= -1)
					return null;

				StringBuffer filePrefix = new StringBuffer(300);
				if (lookup instanceof NameEx)
					((NameEx)lookup).getPrefixString(filePrefix, pos_last);
				else
					filePrefix.append(lookup.getPrefix(pos_last));
				filePrefix.append(File.separator);

				// ".../bookmark/b/properties" becomes ".../bookmark/b.bookmark"; prefix here is
				// every component but the last.
				if (pos_last == prop_pos &&
						isEqualTo(lookup, prop_pos, "properties")) {
					filePrefix.append(lookup.get(bookmark_pos));
					filePrefix.append(".bookmark");
					return filePrefix;
				}
				else if (pos_last == file_pos) {
					String type=lookup.get(pos_last);
					if (type.equals("query")) {
						filePrefix.append(lookup.get(bookmark_pos));
						filePrefix.append(".query");
						return filePrefix;
					}
					for(int i=0; i<FSConstants.SPECIAL_PROPMAP.length; i++) {
						if(type.equals(FSConstants.SPECIAL_PROPMAP[i])) {
							filePrefix.append(lookup.get(bookmark_pos));
							filePrefix.append(FSConstants.SPECIAL_PROPMAP_ENDING[i]);
							return filePrefix;
						}
					}
				}

				// Names below a bookmark that match no file type map to their own path unchanged.
				filePrefix = new StringBuffer(300);
				filePrefix.append(lookupString);
				return filePrefix;
			} catch (ArrayIndexOutOfBoundsException e) {
				return null;
			}
		}

		protected String mapToName(MutableString filename) {
			int pos=0;
			while(pos<filename.length()) {
				int next=filename.nextTokenBreak(pos, '/', false);
				// "bookmark" counts only as a whole path component; component length and text must
				// both match.
				if((next-pos)=="bookmark".length() &&
					filename.regionMatches(false, pos, "bookmark", 0, "bookmark".length())) {
				    int index=filename.lastIndexOf('/');
					if(filename.endsWith(".bookmark")) {
						filename.setLength(index+1);
						filename.append("properties");
						return filename.toString();
					}
					else if(filename.endsWith(".query")) {
						filename.setLength(index+1);
						filename.append("query");
						return filename.toString();
					}
					else {
						for(int i=0; i<FSConstants.SPECIAL_PROPMAP_ENDING.length; i++) {
							if(filename.endsWith(FSConstants.SPECIAL_PROPMAP_ENDING[i])) {
								filename.setLength(index+1);
								filename.append(FSConstants.SPECIAL_PROPMAP[i]);
								return filename.toString();
							}
						}
						// A file under a bookmark directory with no known ending keeps its path as
						// its name.
						return filename.toString();
					}
				}
				pos = next+1;
			}
		    return null;
		}
	}

	static class AutosaveTranslator extends FSBindingTranslator {
		private static final String USER_GROUP = "_group";

		protected StringBuffer mapToFile(Name lookup) {
			try { // abort if expected elements aren't found
				int app_pos=-1, file_pos=-1,
					  last_pos = lookup.size()-1;
				// An empty name is not handled here.
				if(last_pos<0)
					return null;

				String lookupString=lookup.toString();
			    String type=lookup.get(last_pos);

				if(lookupString.startsWith("applications/")) {
				    if (endsWith(lookup, 2, USER_GROUP)) {
						app_pos = 4;
						file_pos = 5;
				    } else {
						app_pos = 3;
						file_pos = 4;
				    }
				} else if(lookupString.startsWith("users/")) {
					app_pos = 4;
					file_pos = 5;
				}

				if (app_pos > -1) {
					StringBuffer filePrefix = new StringBuffer(200);
					if (lookup instanceof NameEx)
						((NameEx)lookup).getPrefixString(filePrefix, last_pos);
					else
						filePrefix.append(lookup.getPrefix(last_pos));
					filePrefix.append(File.separator);
					// The type sits at app_pos or one position deeper, e.g. ".../n/app" with the
					// last component at app_pos gives ".../n.app".
					if ((last_pos == app_pos || last_pos-1 == app_pos) &&
					        type.equals("app")) {
						filePrefix.append(lookup.get(last_pos-1));
						filePrefix.append(".app");
						return filePrefix;
					} else if(last_pos == file_pos || last_pos-1==file_pos) {
						if (type.equals("query")) {
							filePrefix.append(lookup.get(last_pos-2));
							filePrefix.append(".query");
							return filePrefix;
						} else {
							for(int i=0; i<FSConstants.SPECIAL_PROPMAP.length; i++) {
								if(type.equals(FSConstants.SPECIAL_PROPMAP[i])) {
									filePrefix.append(lookup.get(last_pos-2));
									filePrefix.append(FSConstants.SPECIAL_PROPMAP_ENDING[i]);
									return filePrefix;
								}
							}
						}
					}
				}
				return null;
			} catch (ArrayIndexOutOfBoundsException e) {
				return null;
			}
		}

		protected String mapToName(MutableString filename) {
			// Test if this goes into a users or applications directory:
			if(filename.startsWith("applications/") ||
			   filename.startsWith("users/")) {
				// Only the part after the last '/' is tested, so "a/b/x.app" → "a/b/app".
				int index=filename.lastIndexOf('/');
				String name=filename.substring(0, index+1);
				String fileEnding=filename.substring(index+1);
				if(fileEnding.endsWith(".app")) {
					return new StringBuffer().append(name).append("app").toString();
				}
				else if(fileEnding.endsWith(".query")) {
					return new StringBuffer().append(name).append("query").toString();
				}
				else {
					for(int i=0; i<FSConstants.SPECIAL_PROPMAP_ENDING.length; i++) {
						if(fileEnding.endsWith(FSConstants.SPECIAL_PROPMAP_ENDING[i])) {
							return new StringBuffer().append(name).append(FSConstants.SPECIAL_PROPMAP[i]).toString();
						}
					}
				}
			}
		    return null;
		}
	}

	static class InfoAppXMLTranslator extends FSBindingTranslator {
	    private static final String INFOAPP="infoapp";

	    protected StringBuffer mapToFile(Name lookup) {
	        String lookupString=lookup.toString();
	        if(!lookupString.startsWith("applications/") &&
	            !lookupString.startsWith("users/") &&
	            !lookupString.startsWith("groups/"))
			return null;

            Enumeration en = lookup.getAll();
            while(en.hasMoreElements()) {
                // Any "infoapp" component qualifies; the name is not converted unless the last
                // component is "xml" or "xml_fragment".
                if(INFOAPP.equals((String)en.nextElement())) {
                    int size=lookup.size();
                    String type = lookup.get(size-1);
                    if (type.equals("xml") || type.equals("xml_fragment")) {
                        // Joining the last two elements as "name.xml" or "name.xml_fragment".
                        StringBuffer result = new StringBuffer(300);
                        if (lookup instanceof NameEx)
                            ((NameEx)lookup).getPrefixString(result, size-2);
                        else
                            result.append(lookup.getPrefix(size-2));
                        result.append(File.separator);
                        result.append(lookup.get(size-2));
                        result.append(".");
                        result.append(lookup.get(size-1));
                        return result;
                    }
                }
            }
			return null;
	    }

	    protected String mapToName(MutableString filename) {
			// Test if this goes into a users, applications or groups directory:
			if(filename.startsWith("applications/") ||
			   filename.startsWith("users/") ||
			   filename.startsWith("groups/")) {
			    int pos=0;
			    while(pos<filename.length()) {
					int next=filename.nextTokenBreak(pos, '/', false);
					// "infoapp" must be a whole path component and the file must end in ".xml" or
					// ".xml_fragment".
					if((next-pos)==INFOAPP.length() &&
						filename.regionMatches(false, pos, INFOAPP, 0, INFOAPP.length()) &&
					        (filename.endsWith(".xml") ||
					                (filename.endsWith(".xml_fragment")))) {
						// Turning the trailing "name.xml" into "name/xml".
					    int index=filename.lastIndexOf('/');

					    // "a/infoapp/foo.xml": the ending "foo.xml" is split at its last '.' and
					    // the buffer becomes "a/infoapp/foo/xml".
					    MutableString fileEnding = new MutableString(200);
					    filename.substring(fileEnding, index+1);
					    filename.setLength(index+1);
					    int sep = fileEnding.lastIndexOf('.');
					    fileEnding.substring(filename, 0, sep);
					    filename.append('/');
					    fileEnding.substring(filename, sep + 1);

						return filename.toString();
					}
					pos = next+1;
				}
			}
		    return null;
	    }
	}
}
