/*
 * Represents a query item created in memory from a name, a caption and its owning query subject,
 * answering the remaining item metadata with fixed defaults. Because the name doubles as the V5
 * unique name, the item's ID, equality and hash in DMMetadata all come from that name.
 */
package com.norbevia.xqe.metadata.dynamic;

import com.norbevia.xqe.metadata.IFacet;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.QueryItem;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

public class DMQueryItem
    extends DMMetadata
    implements IQueryItem
{
  /**
   * Built once from the provider QueryItem class and shared by every instance;
   * getBeanPropertySupport returns it in place of the base class's null.
   */
  private static final BeanPropertySupport BEAN_PROPERTY_SUPPORT = new BeanPropertySupport(
      QueryItem.class);

  static final long serialVersionUID = 7647274105530911872L; 

  protected IQuerySubject mQuerySubject = null;  
  protected String mName;
  protected String mCaption;

  public DMQueryItem(String name, String caption, IQuerySubject querySubject)
  {
      // Passing the name as the V5 unique name makes getID return the same string as getName would
      // hold here.
      super(name);
      mName = name;
      mCaption = caption;
      mQuerySubject = querySubject;
  }

  @Override
  public String getCaption() {
        return mCaption;
    }


    @Override
  public synchronized IQuerySubject getQuerySubject()
  {
	return mQuerySubject;
  }

  @Override
  public String getRegularAggregate()
  {
	return "none";
  }

  @Override
  public String getSemiAggregate()
  {
	return "none";
  }
  
  @Override
  public boolean isNullable()
  {
	return true;
  }

@Override
  public int getDatatypeSize()
  {
	return 0;
  }
  
  @Override
  public int getDatatypePrecision()
  {
	return 0;
  }
  
  @Override
  public int getDatatypeScale()
  {
	return 0;
  }

@Override
  public String getDatatypeName()
  {
	return "String";
  }
  
  @Override
  public String getFormat()
  {
	return "format"; 
  }
  
  @Override
  public String getCurrency()
  {
	return "currency"; 
  }

  @Override
  public String getUsage()
  {
	return "usage";
  }

	@Override
	public IFacet getFacet()
	{
		// Facets are not supported for these items, so every call throws.
		throw new UnsupportedOperationException();
	}

    @Override
	public MetadataType getObjectType()
	{
		return MetadataType.QUERY_ITEM;
	}

  @Override
  public boolean isFact()
  {
	return false;
  }

  @Override
  public boolean isProperty()
  {
      return true;
  }

  @Override
  public boolean isBusinessKey()
  {
      // getUsage here always answers "usage", so this is false unless a subclass overrides
      // getUsage to return "identifier".
      return getUsage().equals("identifier");
  }
  
  @Override
	public ILevel getLevel()
	{
		return null;	
	}

  @Override
  public IHierarchy getHierarchy()
  {
      return null;
  }
  
  @Override
  public String getExpression()
  {
      return null;
  }

  @Override
  public String getExpressionOrExternalName()
  {
      return null;
  }
  
  @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public BeanPropertySupport getBeanPropertySupport()
    {
        return BEAN_PROPERTY_SUPPORT;
    }
}
