/*
 * Updates rows in the mapping table. A script or script file is used when one is set; otherwise
 * the SQL is built from the fields: every field with a non-blank mapto goes into the set list, and
 * every field with a mapto that is also a key goes into the where clause. With type "prepared" the
 * columns become "?" marks, and params collects field ids in the same order as those marks; other
 * types embed stringified values directly. SQL built this way is reused on later calls while the
 * type is "prepared".
 */
package org.evsavex.framework.statement;

import java.util.ArrayList;

import org.evsavex.framework.ImexException;
import org.evsavex.framework.field.Field;

public class ModifyStatement extends UpdateStatement{


    public int addStatement() {
        try {


            // Skips reading the fields again once SQL exists for a prepared statement.
            if (generatedSQL != null && type.equals("prepared") ) {
                this.prepareStatement(generatedSQL);
                return(executeImediate(generatedSQL));
            } else {


                // An inline script takes precedence over a script file.
                if (script != null) {
                    generatedSQL= buildStatement(script);
                    this.prepareStatement(generatedSQL);
                    return(executeImediate(generatedSQL));

                } else if (scriptFile != null){
                    generatedSQL =  buildStatement(context.loadScript(scriptFile));
                    this.prepareStatement(generatedSQL);
                    return(executeImediate(generatedSQL));

                } else {


                    ArrayList params = new ArrayList();
                    String colsStr = "";
                    String sep = "";

                    String sql="";
                    Field f;
                    int ignored = 0;
                    // Builds the set list; the comma rule matches the one in the where loop,
                    // adding a separator only after an earlier field was included.
                    for (int i = 0; i <  orderedFields.size(); i++) {
                        f = (Field) context.getElementById(orderedFields.get(i).toString());
                        sep = "";
                        if (f.getMapto() != null  && !"".equals(f.getMapto().trim()) ) {
                            if (i - ignored > 0) {
                                sep = ",";
                            }
                            if (this.type.equals("prepared")) {
                                colsStr = colsStr + sep + f.getMapto() +
                                        " = ? ";
                            } else {
                                colsStr = colsStr + sep + f.getMapto() +
                                        " = " + stringify(f.getValue());
                            }
                            params.add(f.getId());
                        } else {
                            ignored++;
                        }
                    }

                    String condsStr = "";
                    sep = "";
                    ignored = 0;
                    // For fields id (key, mapto ID) and name (mapto NAME), prepared, on table T,
                    // the result is "update T set ID = ? ,NAME = ?  where ID = ? " with params
                    // [id, name, id].
                    for (int i = 0; i <  orderedFields.size(); i++) {
                        f = (Field) context.getElementById(orderedFields.get(i).toString());
                        sep = "";
                        if (f.getMapto() != null && f.getKey().equals("true")) {
                            if (i - ignored > 0) {
                                sep = " and ";
                            }
                            if (this.type.equals("prepared")) {
                                condsStr = condsStr + sep + f.getMapto() +
                                        " = ? ";
                            } else {
                                condsStr = condsStr + sep + f.getMapto() +
                                        " = " + stringify(f.getValue());
                            }
                            // Key ids are added after all the set ids, so params follows the order
                            // of the "?" marks: set columns first, then where columns.
                            params.add(f.getId());
                        } else {
                            ignored++;
                        }
                    }

                    String mapto = this.mappingTable;
                    // Only the table name and the set list are checked; when either is missing
                    // nothing is run and 0 is returned.
                    if (mapto != null && colsStr.length()>0) {

                        sql = "update " + mapto + " set " + colsStr + " where " +
                                condsStr;

                        generatedSQL=new SQL(sql, sql, params.toArray());
                        this.prepareStatement(generatedSQL);
                        return (executeImediate(generatedSQL));
                    } else {
                        return 0;
                    }

                }
            }
        } catch (Exception e) {
            // Every failure is rethrown as an ImexException with code "SQL" and the original
            // message.
            throw new ImexException("SQL",e.getMessage());
        }
    }


}
