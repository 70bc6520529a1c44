/*
 * Holds the settings of a virtual calculated member: parent unique name, solve order, expression,
 * name, localized caption, name and description, format id, visibility and aggregate rule. Each
 * value has a plain getter and setter with no validation, and every field starts as null except
 * the solve order. ROLAPVirtualCalculatedMember reads the localized texts and the solve order from
 * it.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual;

import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.util.ILocalizedString;

public class ROLAPVirtualCalculatedMemberDef {


	 private String parentUniqueName = null;
	 /**
	  * Defaults to -1, the same value the member's getSolveOrder returns for cubes that are not
	  * compatible, so an unset order and a suppressed one look the same to callers.
	  */
	 private int solveOrder = -1;
	 private String v5Expression = null;

	 private String name = null;
	 private ILocalizedString localizedCaption = null;
	 private ILocalizedString localizedName = null;
	 private ILocalizedString localizedDescription = null;

	 private FormatId formatId = null;
	 /**
	  * Boxed and null until setIsVisible runs; isVisible unboxes it, so calling it first throws a
	  * NullPointerException.
	  */
	 private Boolean isVisible = null;



	 public String getParentUniqueName(){
	 	return parentUniqueName;
	 }

	 public void setParentUniqueName(String pun){
	 	parentUniqueName = pun;
	 }

	 public int getSolveOrder(){
	 	return solveOrder;
	 }

	 public void setSolveOrder(int sOrder){
	 	solveOrder = sOrder;
	 }

	 public String getV5Expression(){
	 	return v5Expression;
	 }

	 public void setV5Expression(String expr){
	 	v5Expression = expr;
	 }

	 public String getName(){
	 	return name;
	 }

	 public void setName(String calcName){
	 	name = calcName;
	 }

	 /**
	  * Returns the stored reference as it is, so callers share the same object.
	  */
	 public com.norbevia.xqe.util.ILocalizedString getLocalizedCaption(){
	 	return localizedCaption;
	 }

	 public void setLocalizedCaption(com.norbevia.xqe.util.ILocalizedString lCaption){
	 	localizedCaption = lCaption;
	 }

	 public com.norbevia.xqe.util.ILocalizedString getLocalizedName(){
	 	return localizedName;
	 }

	 public void setLocalizedName(com.norbevia.xqe.util.ILocalizedString lName){
	 	localizedName = lName;
	 }

	 public com.norbevia.xqe.util.ILocalizedString getLocalizedDescription(){
	 	return localizedDescription;
	 }

	 public void setLocalizedDescription(com.norbevia.xqe.util.ILocalizedString lDescription){
	 	localizedDescription = lDescription;
	 }

	 public com.norbevia.xqe.format.FormatId getFormatId(){
	 	return formatId;
	 }

	 public void setFormatId(com.norbevia.xqe.format.FormatId id){
	 	formatId = id;
	 }

	 public void setIsVisible( boolean visibility ){
	 	isVisible = visibility;
	 }

	 public boolean isVisible(){
	 	return isVisible;
	 }


	 /**
	  * A free-form string that stays null until set; its content is not checked.
	  */
	 private String aggregateRule = null;
	 public String getAggregateRule(){
	 	return aggregateRule;
	 }
	 public void setAggregateRule( String rule ){
	 	aggregateRule = rule;
	 }

}
