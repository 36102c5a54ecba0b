/*
 * Holds an object as Java-serialized bytes together with a numeric ID, so it can be stored and
 * turned back into an object later. initDBObject fills both fields and must run before getObject.
 * Failures are logged and rethrown as ApplicationException, with code 205 for storing and code 206
 * for reading.
 */
package com.qualcomm.qti.qdma.util;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ApplicationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class DBObject implements Serializable {
  private static final String LOG_TAG = "DBObject";

  /**
   * The hash of a fixed literal is widened to long, so the UID stays the same as long as the
   * literal is unchanged.
   */
  public static final long serialVersionUID = "*$0com.qualcomm.qti.qdma.util.DBObject0$*".hashCode();
  private long oBjectUID = -1;
  byte[] objectByteStream = null;

  public synchronized void initDBObject(long oid, Object object) throws ApplicationException {

    oBjectUID = oid;

    try {
      setBytes(object);
    } catch (Exception e) {
      Log.e(LOG_TAG, e.toString());
      // Any failure, including an object that cannot be serialized, is reported as code 205.
      throw (new ApplicationException("Failed to create DBObject.", 205));
    }
  }

  /**
   * Helper method to serialize provided object and converts into Byte Stream
   * 
   * @param obj
   * @throws IOException
   */
  private void setBytes(Object obj) throws IOException {

    ByteArrayOutputStream baos = null;
    ObjectOutputStream oos = null;
    try {
      baos = new ByteArrayOutputStream();
      oos = new ObjectOutputStream(baos);
      oos.writeObject(obj);
      oos.flush();
    } finally {
      oos.close();
      baos.close();
    }
    // The bytes are taken after the streams close; a closed ByteArrayOutputStream still returns
    // its contents.
    this.objectByteStream = baos.toByteArray();
  }

  public long getObjectUID() {
    return oBjectUID;
  }

  public Object getObject() throws ApplicationException {
    ByteArrayInputStream bais = null;
    ObjectInputStream ois = null;
    try {
      try {
        // If initDBObject has not run, the null array makes this step fail and the caller gets
        // code 206.
        bais = new ByteArrayInputStream(objectByteStream);
        ois = new ObjectInputStream(bais);
        // Each call deserializes a new copy, so changes to the returned object do not reach the
        // stored bytes.
        return ois.readObject();
      } finally {
        bais.close();
        ois.close();
      }
    } catch (Exception e) {
      Log.e(LOG_TAG, e.toString());
      throw (new ApplicationException("Failed to get DBObject.", 206));
    }
  }

}
