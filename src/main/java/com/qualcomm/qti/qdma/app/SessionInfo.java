/*
 * Serializable holder for the parameters of one session: a data payload and an initiator, plus
 * either a session type and service start id or an intent action with a WAP push header and MIME
 * type. Each setSessionInfo overload writes only its own group of fields and leaves the other
 * group as it was, so after the constructor the untouched group keeps its defaults.
 */
package com.qualcomm.qti.qdma.app;

import java.io.Serializable;

public class SessionInfo implements Serializable
{
	   /**
	    * Derived from String.hashCode of a fixed literal, which the language defines, so the value
	    * stays the same across builds as long as the literal does.
	    */
	   public static final long serialVersionUID = "*$0com.qualcomm.qti.qdma.app.SessionInfo0$*".hashCode();  
	   
	   private int sessionType;
	   private int sessionInitiator;
	   private byte [] data;
	   private int serviceStartID;
	   private String intentActionForStartingSession;
	   private String wapPushMessageMimeType;
	   private byte [] wapPushMessageHeader;
	   
	   /**
	    * Sets only these four fields; the intent action, MIME type and header keep their earlier
	    * values. ApplicationException is declared, but this body throws nothing.
	    */
	   public void setSessionInfo(byte [] data,
			   				      int sessionType, int serviceStartID, int sessionInitiator
			   				      ) throws ApplicationException
	   {
		   // Arrays are stored by reference here and returned by reference by the getters, so
		   // later changes by the caller show through.
		   this.data = data;
		   this.sessionType = sessionType;
		   this.serviceStartID = serviceStartID;
		   this.sessionInitiator = sessionInitiator;
	   }
	   
	   /**
	    * Leaves sessionType and serviceStartID untouched, so an object filled only through this
	    * overload reports 0 and -1 for them.
	    */
	   public void setSessionInfo(byte [] data,
			   						int sessionInitiator,
			   						String intentActionForStartingSession,
			   						byte [] wapPushMessageHeader,
			   						String wapPushMessageMimeType
			   
	   )
	   {
		   this.data = data;
		   this.sessionInitiator = sessionInitiator;
		   this.intentActionForStartingSession = intentActionForStartingSession;
		   this.wapPushMessageHeader = wapPushMessageHeader;
		   this.wapPushMessageMimeType = wapPushMessageMimeType;
	   }
	   
	   public byte [] getWapPushMessageHeader()
	   {
		   return this.wapPushMessageHeader;
	   }
	   
	   public String getIntentActionForStartingSession()
	   {
		   return this.intentActionForStartingSession;
	   }
	   
	   public String getWapPushMessageMimeType()
	   {
		   return this.wapPushMessageMimeType;
	   }
	   
	   public byte [] getData()
	   {
		   return data;
	   }
	   
	   public int getSessionType()
	   {
		   return sessionType;
	   }
	   
	   public int getSessionInitiator()
	   {
		   return sessionInitiator;
	   }
	   public int getServiceStartID()
	   {
		   return serviceStartID;
	   }
	   
	   public SessionInfo()
	   {
		   sessionType = 0;
		   // Starts at -1 rather than 0, unlike the other int fields.
		   serviceStartID = -1;
		   data = null;
		   sessionInitiator = 0;
		   intentActionForStartingSession = null;
		   wapPushMessageMimeType = null;
		   wapPushMessageHeader = null;
	   }
}
