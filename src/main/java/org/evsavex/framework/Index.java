/*
 * Groups objects under a key made by concatenating the current values of the added fields, in the
 * order they were added. add reads the values at call time, and keys can collide: "AB","1" and
 * "A","B1" both give "AB1".
 */
package org.evsavex.framework;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.evsavex.framework.field.Field;

public class Index {
	private List<Field> fields=new ArrayList<Field>();
	
	private Map<String,List> data = new HashMap<String,List>();
	
	
	public void add(Object obj){
		
		StringBuffer keyb=new StringBuffer();
		//create the key
		for(int i=0;i<this.fields.size();i++){
			keyb.append(fields.get(i).getValue());
		}
		
		List storeObjects = data.get(keyb.toString());
		if(storeObjects==null){
			storeObjects = new ArrayList();
			data.put(keyb.toString(),storeObjects);
		}
		storeObjects.add(obj);
		
	}
	
	public void addField(Field field){
		fields.add(field);
	}

	public Map getData() {
		return data;
	}

}
