/*
 * Integer value that also carries a metadata member, for use as a numeric member property; with
 * the level-number type, the integer comes from the member's level index. Setting from another
 * instance copies its member and adopts its data type. Encoding writes the integer part first,
 * then a no-member flag and, when a member is present, its cached key and level index; decoding
 * reads these back into a MemberProxy. Equality, hashing and ordering look only at the integer,
 * while exactlyEquivalent also compares members.
 */
package com.norbevia.xqe.data.values;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntegerType;
import com.norbevia.xqe.data.types.LevelNumberType;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultsets.MemberProxy;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.MetadataCacheKey;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class MemberNumericPropertyValue extends IntegerValue implements IMemberPropertyValue
{
    static final long serialVersionUID = 1;

    /**
     * May be null; it is kept separate from the integer state.
     */
    IMember member;


    public MemberNumericPropertyValue( final IDataType aDataType )
    {
        super( (IntegerType)aDataType );
    }


    @Override
    public IMember getMember()
    {
        return this.member;
    }


    @Override
    public int hashCode()
    {
        return super.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        return super.equals(obj);
    }
    @Override
    public int compareTo( final Object o )
    {
        return super.compareTo(o);
    }
    
	@Override
    public Object copy()
	{
        // The copy is created by the data type rather than the constructor and then filled by
        // copyFrom.
        IValue v = this.getDataType().createValue();
        v.copyFrom(this);
        return v;
	}

    @Override
    public void set(final IValue obj)
    {
        if (obj == null)
        {
            setNull();
            // A null source clears both the integer state and the member.
            this.member = null;
        }
        else if (obj instanceof IMember)
        {
            set((IMember)obj);
        }
        else
        {
            // Any other source must be this class; its member is duplicated through copy so the
            // two instances do not share it.
            MemberNumericPropertyValue src = (MemberNumericPropertyValue)obj;
            if( src.member != null )
                this.member = (IMember)src.member.copy();
            else this.member = null;
            // src is a value; always rely on its datatype and not our own
            super.set( src );
            // This runs after super.set, so the integer conversion above used this instance's
            // previous type.
            this.dataType = src.dataType;
        }
    }

    protected void set(final IMember obj)
    {
        // Only the level-number type derives an integer, from the level index; for other types the
        // integer and its state stay as they were.
        this.member = obj;
        // level-number value is an integer, based on level index
        if (this.dataType == LevelNumberType.LEVELNUMBERTYPE)
            set(this.member.getLevel().getIndex());
    }

    @Override
    public boolean exactlyEquivalent (final Value otherValue)
    {
        boolean result = super.exactlyEquivalent(otherValue);
        if( result && this.isOK())
        {
            final MemberNumericPropertyValue otherProperty = (MemberNumericPropertyValue)otherValue;
            if( this.member == null )
                result = otherProperty.member == null;
            else result = this.member.equals(otherProperty.member);
        }
        return result;
    }

    @Override
    public void decode( final XDataContext context, final DataInput iStream) throws IOException
    {
        super.decode(context, iStream);
        // The flag is true when no member follows, matching encode.
        boolean isNull = iStream.readBoolean();
        if( !isNull )
        {
            final long memberKey = iStream.readLong();
            final int levelIndex = iStream.readInt();
            // create a proxy member for the cached member key and level index
        final IMember memberProxy = new MemberProxy(context, memberKey, levelIndex);
            this.member = memberProxy;
        }
        else this.member = null;
    }

    @Override
    public void encode( final XDataContext context, final DataOutput oStream) throws IOException
    {
        super.encode(context, oStream);
        oStream.writeBoolean( this.member == null );
        if( this.member != null )
        {
            // Member and level are registered in the context's caches, and only the key value (8
            // bytes) and level index (4 bytes) go to the stream.
            final MetadataCacheKey memKey = context.cacheMember( this.member, null );
            final int index = context.cacheLevel(this.member.getLevel());
            oStream.writeLong(memKey.getKeyValue());
            oStream.writeInt(index);
        }
    }
}
