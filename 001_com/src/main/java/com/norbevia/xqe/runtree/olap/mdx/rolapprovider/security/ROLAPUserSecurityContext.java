/*
 * Holds one user's security state: a security manager, a view combination key, and system-admin
 * and all-access flags. The public constructor builds a restricted context around a given manager,
 * while the private one serves only the two shared all-access constants, which have no manager.
 * The view combination restriction is fetched from the manager on first use and then cached.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security;

import com.norbevia.xqe.runtree.olap.mdx.security.IUserSecurityContext;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;

public class ROLAPUserSecurityContext implements IUserSecurityContext {
		/**
		 * Package-private, and null in both shared all-access contexts.
		 */
		IROLAPSecurityManager securityManager = null;
		private String secViewCombinationKey = null;
		private boolean isSysAdmin = false;
		private boolean isAllAccess = false;
		private SecViewCombinationRestriction viewCombinationRestriction;
		
		/**
		 * Contexts built here are never admin or all-access; access is decided through the given
		 * manager.
		 */
		public ROLAPUserSecurityContext(IROLAPSecurityManager secManager, String securityViewCombinationKey) {
			this.securityManager = secManager;
			this.secViewCombinationKey = securityViewCombinationKey;
			this.isSysAdmin = false;
			this.isAllAccess = false;
		}
		
        /**
         * Leaves securityManager null, which getViewCombinationRestriction and getSecurityManager
         * callers will see.
         */
        private ROLAPUserSecurityContext(String securityViewCombinationKey, boolean isSystemAdmin){
            this.secViewCombinationKey = securityViewCombinationKey;
            this.isSysAdmin = isSystemAdmin;
            this.isAllAccess = true;
        }

        public final boolean isSystemAdministrator(){return this.isSysAdmin;}

        public final String getSecViewCombinationKey(){return this.secViewCombinationKey;}

        public final SecurityManagerInterface getSecurityManager(){
            return this.securityManager;
        }

        /**
         * Only a non-null result is cached, so while the manager yields null each call asks again;
         * managers other than SecManager always give null.
         */
        public final SecViewCombinationRestriction getViewCombinationRestriction() {
        	if(viewCombinationRestriction != null) {
        		return viewCombinationRestriction;
        	}
        	if(this.securityManager == null) {
        		return null;
        	} else if(this.securityManager instanceof SecManager) {
        		viewCombinationRestriction = ((SecManager) securityManager).getViewCombinationRestriction();
        	}
			return viewCombinationRestriction;
		}

        public boolean getIsAllAccess(){
            return this.isAllAccess;
        }

        // Shared all-access context for a system administrator
        public static final ROLAPUserSecurityContext USER_SECURITY_CONTEXT_SYSADMIN =
            new ROLAPUserSecurityContext("Security not enabled", true);

        // Shared all-access context for a non-administrator
        public static final ROLAPUserSecurityContext USER_SECURITY_CONTEXT_ALLACCESS =
            new ROLAPUserSecurityContext("Security not enabled", false);

}
