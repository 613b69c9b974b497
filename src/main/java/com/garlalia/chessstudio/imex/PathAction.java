/*
 * Turns a list of path entries into a slash-separated string, reading from the last element to the
 * first, translating each entry and writing the result back into the same field; the translator
 * must be set before execute runs.
 */
package com.garlalia.chessstudio.imex;

import java.util.List;

import org.evsavex.framework.Action;
import org.evsavex.framework.Translator;
import org.evsavex.framework.field.Field;

public class PathAction extends Action {
	
	private Translator translator;
	
	@Override
	public void execute(Field source) {
		  try {
			  List paths = (List) source.getValue();
			  StringBuffer path = new StringBuffer();
			  for (int t = paths.size() - 1; t >= 0; t--){
				  // Null entries and entries whose text is "1" are skipped; for example
				  // ["7","3","1"] becomes "/" + translation of "3" + "/" + translation of "7".
				  if (paths.get(t) != null && ! paths.get(t).toString().equals("1")){
					  path.append("/"+translator.getTranslatedValue(paths.get(t).toString()));
				  }
			  }
			  source.setValue(path.toString());
		  }catch (Exception e){
			  e.printStackTrace();
		  }
		 }


		 public Translator getTranslator() {
		  return translator;
		 }


		 public void setTranslator(Translator translator) {
		  this.translator = translator;
		 }
}
