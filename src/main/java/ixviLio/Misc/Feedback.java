/*
 * Holds one feedback form definition: identifiers, a language, a name and description, and up to
 * four field labels (f1-f4) with their values (v1-v4), plus the title of the object it concerns.
 * The constructor checks the three required identifiers. setObjTitleAndReset then fills the $name
 * keyword in the description and values, which is why desc and v1-v4 are not final.
 */
package ixviLio.Misc;

import ixviLio.Util.DosaMix.U;

import java.security.InvalidParameterException;

public class Feedback {
	/**
	 * Placeholder that setObjTitleAndReset looks for in desc and in the four values.
	 */
	public static final String KEY_OBJ_NAME = "$name";  
	
	private final String id;
	private final String musId;
	private final String objId;
	private final String lang;
	private final String name;
	private final String f1;
	private final String f2;
	private final String f3;
	private final String f4;
	private String v1;
	private String v2;
	private String v3;
	private String v4;
	
	private String objTitle;
	private String desc;
	
	/**
	 * id, musId and lang must be non-null and non-empty, or InvalidParameterException is thrown;
	 * every other argument, objId included, may be null.
	 */
	public Feedback(String id,String lang,String name, String desc, String f1, String v1, String f2, String v2, String f3, String v3, String f4, String v4, String musId, String objId){
		if(id==null||musId==null||lang==null)
			throw new InvalidParameterException();
		if(id.length()==0||musId.length()==0||lang.length()==0)
			throw new InvalidParameterException();
		
		this.id			= id;
		this.lang 		= lang;
		this.name		= name;
		this.desc 		= desc;
		this.f1 		= f1;
		this.v1 		= v1;
		this.f2 		= f2;
		this.v2 		= v2;
		this.f3 		= f3;
		this.v3 		= v3;
		this.f4 		= f4;
		this.v4 		= v4;
		this.musId 		= musId;
		this.objId 		= objId;
	}
	
	/** Set the title of the object and replace keywords in data fields
	 * @param objTitle
	 * Null is allowed. */
	public void setObjTitleAndReset(String objTitle){
		// The field keeps a null title, so getObjTitle returns null, while the local copy becomes
		// "" for the replacements below.
		this.objTitle = objTitle;
		
		if(objTitle==null)
			objTitle = "";
		
		/*Replace keyword $name with objTitle*/
		if(desc!=null&&desc.contains(KEY_OBJ_NAME))
			desc = U.replaceByDosa(KEY_OBJ_NAME, objTitle, desc);
		// Values are handled only when they equal "$name" exactly, so a value of "Dear $name" is
		// left as it is. By contrast, a desc of "About $name" qualifies, because desc is tested
		// with contains.
		if(v1!=null&&v1.contentEquals(KEY_OBJ_NAME))
			v1 = U.replaceByDosa(KEY_OBJ_NAME, objTitle, v1);
		if(v2!=null&&v2.contentEquals(KEY_OBJ_NAME))
			v2 = U.replaceByDosa(KEY_OBJ_NAME, objTitle, v2);
		if(v3!=null&&v3.contentEquals(KEY_OBJ_NAME))
			v3 = U.replaceByDosa(KEY_OBJ_NAME, objTitle, v3);
		if(v4!=null&&v4.contentEquals(KEY_OBJ_NAME))
			v4 = U.replaceByDosa(KEY_OBJ_NAME, objTitle, v4);
	}
	
	public String getId(){return id;}
	public String getMusId(){return musId;}
	public String getObjId(){return objId;}
	public String getLang(){return lang;}
	
	public String getName(){return name;}
	public String getDesc(){return desc;}
	
	public String getF1(){return f1;}
	public String getF2(){return f2;}
	public String getF3(){return f3;}
	public String getF4(){return f4;}
	
	public String getV1(){return v1;}
	public String getV2(){return v2;}
	public String getV3(){return v3;}
	public String getV4(){return v4;}
	
	public String getObjTitle(){return objTitle;}
}
