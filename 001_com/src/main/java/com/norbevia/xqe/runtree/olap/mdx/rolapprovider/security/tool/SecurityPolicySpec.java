package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security.tool;

import com.norbevia.developer.schemas.bibus._3.AccessEnum;
import com.norbevia.developer.schemas.bibus._3.Account;
import com.norbevia.developer.schemas.bibus._3.BaseClass;
import com.norbevia.developer.schemas.bibus._3.Group;
import com.norbevia.developer.schemas.bibus._3.Permission;
import com.norbevia.developer.schemas.bibus._3.Role;
import com.norbevia.developer.schemas.bibus._3.StringProp;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

/**
 * Describes one security policy: which Content Manager account, group or role a view applies to,
 * and whether read access is granted or denied.
 */
public class SecurityPolicySpec
{

	public enum SecurityObjectType
	{
		Account, Group, Role;

		public static SecurityObjectType getObjectType(String typeName) throws Exception
		{
            // Both the enum name and the fully qualified bibus class name are accepted,
            // case-insensitively. A null typeName throws NullPointerException.
            if (typeName.equalsIgnoreCase(Role.toString()) || typeName.equalsIgnoreCase("com.norbevia.developer.schemas.bibus._3.Role"))
			{
				return SecurityObjectType.Role;
			}
			else if (typeName.equalsIgnoreCase(Group.toString()) || typeName.equalsIgnoreCase("com.norbevia.developer.schemas.bibus._3.Group"))
			{
				return SecurityObjectType.Group;
			}
			// We need to use this method to determine which type of securityObject this particular policy has. Having an object that can't be identified is considered an error.
			// To handle that, we will check if the type is an Account, and if it isn't then we will throw a not valid exception.
            else if (typeName.equalsIgnoreCase(Account.toString()) || typeName.equalsIgnoreCase("com.norbevia.developer.schemas.bibus._3.Account") || typeName.equalsIgnoreCase("com.norbevia.developer.schemas.bibus._3.Nil"))
			{
				return SecurityObjectType.Account;
			}
			else
			{
				// unknown type: we don't know what sort of object to create for CM.
				throw new XQERuntimeException(XQEMessageKeys.ROL_SecToolInvalidSecurityObjectType, typeName);
			}
		}
	};

	public enum AccessType
	{
		grant, deny;

		public static AccessType getAccessType(String typeName)
		{
			// Any value other than "grant", including misspellings, becomes deny. A null typeName
			// throws NullPointerException.
			return (typeName.equalsIgnoreCase(grant.toString())) ? AccessType.grant : AccessType.deny;
		}
	};

	public SecurityPolicySpec(String securityObj, SecurityObjectType securityObjType, AccessType policyAccess)
	{
		// Double quotes, both the &quot; entity and literal ones, are replaced by single quotes.
		// For example, a search path written with "x" becomes one written with 'x'. A null
		// securityObj throws NullPointerException.
		this.securityObject = securityObj.replaceAll("&quot;", SINGLE_QUOTE).replaceAll("\"", SINGLE_QUOTE);
		this.securityObjectType = securityObjType;
		this.access = policyAccess;
	}

	public String getSecurityObject()
	{
		return securityObject;
	}

	public SecurityObjectType getSecurityObjectType()
	{
		return securityObjectType;
	}

	public AccessType getAccess()
	{
		return access;
	}

	public BaseClass createCMSecurityObject()
	{
		BaseClass securityObj = null;
		// Any type other than Group or Role, including null, produces an Account.
		if (this.getSecurityObjectType() == SecurityObjectType.Group)
		{
			securityObj = new Group();
		}
		else if (this.getSecurityObjectType() == SecurityObjectType.Role)
		{
			securityObj = new Role();
		}
		else
		{
			securityObj = new Account();
		}

		StringProp si1 = new StringProp();
		si1.setValue(this.getSecurityObject());
		securityObj.setSearchPath(si1);

		return securityObj;
	}

	public Permission createCMPermissionObject()
	{
		Permission pmn = new Permission();
		// The permission always covers "read" only. The access value is its grant or deny flag.
		pmn.setName("read");

		if (this.access == AccessType.grant)
		{
			pmn.setAccess(AccessEnum.grant);
		}
		else
		{
			pmn.setAccess(AccessEnum.deny);
		}

		return pmn;
	}

	private String securityObject = null;
	private SecurityObjectType securityObjectType;
	private AccessType access = AccessType.deny;

	private static final String SINGLE_QUOTE = "'";

}
