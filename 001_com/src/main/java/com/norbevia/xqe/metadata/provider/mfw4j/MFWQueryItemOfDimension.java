/*
 * A query item whose nearest non-folder ancestor must be a dimension. It resolves that dimension
 * lazily from the parent handle and builds its expression-locale unique name, leaving out its own
 * name when the parent is a shortcut whose target is not a namespace.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.INamespace;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.util.UniqueNameGenerator;

public class MFWQueryItemOfDimension extends MFWQueryItem implements IProperty {
	protected IDimension dimension = null;

	MFWQueryItemOfDimension(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle) {
		super(mfwConnection, mfwHandle);
		MFWMultiRequestHandle parent = getParentHandle();
		// Any other ancestor, or no ancestor at all, leads to throwInvalidObject.
		if ((parent == null) || (!"dimension".equals(parent.getName()))) {
			throwInvalidObject();
		}
	}

	@Override
	public IDimension getDimension() {
		if (this.dimension == null) {
			this.dimension = (IDimension) getConnection().mfwObjectToMetadataObject(getParentHandle());
		}
		return this.dimension;
	}

	@Override
	public IQuerySubject getQuerySubject() {
		IMetadata qs = getDimension();
		// The dimension serves as the query subject only when the same object also implements
		// IQuerySubject; otherwise the result is null.
		if ((qs instanceof IQuerySubject)) {
			return (IQuerySubject) qs;
		}
		return null;
	}

	public String getSql() {
		MFWMultiRequestGateway gw = getConnection().getGateway();
		// Read straight from the gateway on each call, not cached.
		return gw.getObjectPropertyValue(getHandle(), MFWModelRes.getInstance().RID_sql);
	}

	@Override
	public String getV5UniqueNameInExpressionLocale() {
		IMetadata parentObj = queryParentObject();
		String parentName = ((MFWMetadata) parentObj).getV5UniqueNameInExpressionLocale();
		if (parentObj instanceof MFWShortcut) {
			MFWShortcut shortcut = (MFWShortcut) parentObj;
			boolean isShortcutOfNamespace = shortcut.getTarget() instanceof INamespace;
			// Under a shortcut to a non-namespace target, the parent's name is returned alone; any
			// other parent gets this item's name appended.
			if (!isShortcutOfNamespace) {
				return parentName;
			}
		}
		return UniqueNameGenerator.appendUniqueName(parentName, getName());
	}

}
