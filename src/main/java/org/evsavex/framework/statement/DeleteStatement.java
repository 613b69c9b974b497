/*
 * Deletes rows from the mapping table. A script or script file is used when one is set; otherwise
 * the where clause is built from the key fields that have a non-blank mapto, joined with " and ".
 * With type "prepared" each key becomes "col = ?" and its field id goes into the parameter list in
 * the same order; other types embed the stringified value directly.
 */
package org.evsavex.framework.statement;

import java.util.ArrayList;

import org.evsavex.framework.ImexException;
import org.evsavex.framework.field.Field;

public class DeleteStatement extends UpdateStatement {



	public int addStatement() {
		try {

			// SQL built by an earlier call is reused while the type is "prepared".
			if (generatedSQL != null && type.equals("prepared")) {
				this.prepareStatement(generatedSQL);
				return(executeImediate(generatedSQL));
			} else {


				if (script != null) {
					generatedSQL = buildStatement(script);
					this.prepareStatement(generatedSQL);
					return(executeImediate(generatedSQL));
				} else if (scriptFile != null){
					generatedSQL = buildStatement(context.loadScript(scriptFile));
					this.prepareStatement(generatedSQL);
					return(executeImediate(generatedSQL));
				} else {
					String cols = "";
					String sep = "";
					int ignored = 0;
					Field f;
					String sql="";
					ArrayList params = new ArrayList();
					for (int i = 0; i < orderedFields.size(); i++) {
						f = (Field) context.getElementById(orderedFields.get(i).toString());
						sep = "";

						// Only key fields with a non-blank mapto go into the where clause; any
						// other field is counted as ignored so that the " and " separator starts
						// after the first included key.
						if (f.getMapto() != null && !"".equals(f.getMapto().trim()) && f.getKey().equals("true")) {
							if (i - ignored > 0) {
								sep = " and ";
							}
							if (type.equals("prepared")) {
								cols = cols + sep + f.getMapto() +
										" = ? ";
							} else {
								if (f.getKey().equals("true")) {
									cols = cols + sep + f.getMapto() +
											" = " + stringify(f.getValue());
								}
							}

							params.add(f.getId());
						} else {
							ignored++;
						}
					}
					String mapto = this.mappingTable;

					// With no table or no usable key column, nothing is deleted and 0 is returned.
					if (mapto != null && cols.length() > 0) {

						sql = "delete from " + mapto + " where " + cols;
						generatedSQL = new SQL(sql, sql, params.toArray());
						this.prepareStatement(generatedSQL);
						return (executeImediate(generatedSQL));
					} else {
						return 0;
					}
				}
			}
		} catch (Exception e) {
			// Every failure, including an ImexException, is rethrown as a new ImexException that
			// carries only the message.
			throw new ImexException(e.getMessage());
		}
	}
}
