/*
 * Serializable, cloneable base for value objects, keyed by a string Id that toString returns; the
 * selection flag is transient, so it is not serialized and reads false after deserialization.
 */
package com.garlalia.chessstudio.vo;

import java.io.Serializable;

public class DataVO implements Serializable, Cloneable{
	public String Id;
	public transient boolean selected = false;
	public String getId() {
		return Id;
	}
	public void setId(String id) {
		Id = id;
	}
	public String toString(){
		return Id;
	}
}
