/*
 * Reads a dBase table and returns it as one JSON string that describes itself for a grid client. A
 * "metaData" object names the id, rows, total and success properties and lists one entry per
 * column. A "rows" array holds one object per record, keyed by column name. Both toJson variants
 * build the column list through setTypes, so only columns with a recognised type code reach the
 * output. Any failure is turned into a {"success":false,"msg":...} reply by genJsonResponse
 * instead of being thrown.
 */
package edu.branovex.csiss.geobrain.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.linuxense.javadbf.DBFException;
import com.linuxense.javadbf.DBFField;
import com.linuxense.javadbf.DBFReader;
import com.linuxense.javadbf.DBFRow;
import com.linuxense.javadbf.DBFUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Vector;

public class Dbf2Json4ExtDynamicPanel {


	/**
	 * Paged variant: skips the first start records and returns at most limit rows, for example
	 * start 10 and limit 5 give ids 10 to 14. "results" still reports the table's full record
	 * count, and a limit of zero or less yields an empty rows array.
	 */
	public String toJson(String dbffilename, int start, int limit, Map<String, String> extraparams, Map<String, String> extrametaparams){

		String ret = genJsonResponse(false, "Error in processing: "+dbffilename);

		DBFReader reader = null;

		try {

			reader = new DBFReader(new FileInputStream(dbffilename));
			int numberOfFields = reader.getFieldCount();
			ObjectMapper mapper =new ObjectMapper();	

			ObjectNode root = mapper.createObjectNode();
			ObjectNode metaObj = root.putObject("metaData");
			metaObj.put("idProperty", "id");
			metaObj.put("root", "rows");
			metaObj.put("totalProperty", "results");
			metaObj.put("successProperty", "success");
			// A synthetic int "id" column always comes first; its value is the record's zero-based
			// position in the file.
			ArrayNode fieldsArr = metaObj.putArray("fields");
			ObjectNode obj=fieldsArr.addObject();
			obj.put("name", "id");
			obj.put("type", "int");
			obj.put("header", "id");

			// Extra metadata is applied after the fixed keys, so an entry with a matching key
			// replaces that key's value.
			for (Map.Entry<String, String> ent: extrametaparams.entrySet()){
				metaObj.put(ent.getKey(), ent.getValue());
			}

			Vector<String>fields=new Vector<String>();
			// describe each field; fields of unsupported types are dropped
			for( int i=0;i< numberOfFields; i++) {
				DBFField field = reader.getField(i);
				System.out.println(field.getName());
				System.out.println(field.getType().getCharCode());
				// The entry is added before its type is known; when setTypes rejects the column,
				// the last element is removed so the metadata list and the fields vector stay in
				// step.
				obj=fieldsArr.addObject();
				obj.put("name", field.getName());
				obj.put("header", field.getName());
				if (setTypes(obj, field)){
					fields.add(field.getName());
				} else{
					fieldsArr.remove(fieldsArr.size()-1);
				}
			}//for numberOfFields

			root.put("success", true);
			root.put("results", reader.getRecordCount());

			// Extra top-level values come after "success" and "results" and can replace them; a
			// "rows" entry is overwritten by the rows array created next.
			for (Map.Entry<String, String> ent: extraparams.entrySet()){
				root.put(ent.getKey(), ent.getValue());
			}

			ArrayNode rowsArr = root.putArray("rows");
			int nrec=0; int rrec=0;
			// nextRow is called before the limit test, so reading stops one record after the page
			// is full.
			for (DBFRow row; ((row =reader.nextRow()) != null) && rrec<limit; ) {

				if (nrec>=start){
					obj=rowsArr.addObject();
					obj.put("id", nrec);

					for (String str: fields){
						// Each value is emitted as text through getString, whatever the column's
						// declared type.
						obj.put(str, row.getString(str));
					}

					rrec++;
				}

				nrec++;
			}

			ret = root.toString();



		} catch (DBFException ex) {
			ex.printStackTrace();
			ret = genJsonResponse(false, "Error in processing: "+dbffilename+" Exception: "+ex.getMessage());
		} catch(IOException ex) {
			ex.printStackTrace();
			ret = genJsonResponse(false, "Error in processing: "+dbffilename+" Exception: "+ex.getMessage());
		} catch (Exception ex) {
			ex.printStackTrace();
			ret = genJsonResponse(false, "Error in processing: "+dbffilename+" Exception: "+ex.getMessage());
		}finally{
			DBFUtils.close(reader);

		}

		return ret;

	}

	/**
	 * Unpaged variant: same metadata and column rules as above, but every record is written, with
	 * ids counting from 0.
	 */
	public String toJson(String dbffilename, Map<String, String> extraparams, Map<String, String> extrametaparams){

		String ret = genJsonResponse(false, "Error in processing: "+dbffilename);

		DBFReader reader = null;

		try {

			reader = new DBFReader(new FileInputStream(dbffilename));
			int numberOfFields = reader.getFieldCount();

			ObjectMapper mapper=new ObjectMapper();	

			ObjectNode root = mapper.createObjectNode();
			ObjectNode metaObj = root.putObject("metaData");
			metaObj.put("idProperty", "id");
			metaObj.put("root", "rows");
			metaObj.put("totalProperty", "results");
			metaObj.put("successProperty", "success");
			ArrayNode fieldsArr = metaObj.putArray("fields");
			ObjectNode obj=fieldsArr.addObject();
			obj.put("name", "id");
			obj.put("type", "int");
			obj.put("header", "id");

			for (Map.Entry<String, String> ent: extrametaparams.entrySet()){
				metaObj.put(ent.getKey(), ent.getValue());
			}

			Vector<String>fields=new Vector<String>();
			// describe each field; fields of unsupported types are dropped
			for( int i=0;i< numberOfFields; i++) {
				DBFField field = reader.getField(i);
				System.out.println(field.getName());
				System.out.println(field.getType().getCharCode());
				obj=fieldsArr.addObject();
				obj.put("name", field.getName());
				obj.put("header", field.getName());
				if (setTypes(obj, field)){
					fields.add(field.getName());
				} else{
					fieldsArr.remove(fieldsArr.size()-1);
				}
			}//for numberOfFields

			root.put("success", true);
			root.put("results", reader.getRecordCount());

			for (Map.Entry<String, String> ent: extraparams.entrySet()){
				root.put(ent.getKey(), ent.getValue());
			}

			ArrayNode rowsArr = root.putArray("rows");
			int nrec=0;
			for (DBFRow row; ((row =reader.nextRow()) != null) ; ) {

				obj=rowsArr.addObject();
				obj.put("id", nrec);

				for (String str: fields){
					obj.put(str, row.getString(str));
				}

				nrec++;
			}

			ret = root.toString();



		} catch (DBFException ex) {
			ex.printStackTrace();
			ret = genJsonResponse(false, "Error in processing: "+dbffilename+" Exception: "+ex.getMessage());
		} catch(IOException ex) {
			ex.printStackTrace();
			ret = genJsonResponse(false, "Error in processing: "+dbffilename+" Exception: "+ex.getMessage());
		} catch (Exception ex) {
			ex.printStackTrace();
			ret = genJsonResponse(false, "Error in processing: "+dbffilename+" Exception: "+ex.getMessage());
		}finally{
			DBFUtils.close(reader);

		}

		return ret;

	}

	/**
	 * Maps the field's type code to a client type and summary: text, dates and logicals are
	 * counted, integers and numeric codes are summed, e.g. 'N' becomes number/sum. Any other code
	 * returns false and the column is dropped.
	 */
	private boolean setTypes(ObjectNode obj, DBFField field){

		char code = field.getType().getCharCode();

		switch(code){
		case 'C':
		case 'V':
			obj.put("type", "string");
			obj.put("summaryType", "count");
			break;
		case 'D':
		case '@':
		case 'T':
			obj.put("type", "date");
			obj.put("summaryType", "count");
			break;
		case '+':
		case 'I':
			obj.put("type", "int");
			obj.put("summaryType", "sum");
			break;
		case 'B':
		case 'F':
		case 'N':
		case 'O':
		case 'Y':
			obj.put("type", "number");
			obj.put("summaryType", "sum");
			break;
		case 'L':
			obj.put("type", "boolean");
			obj.put("summaryType", "count");
			break;
		default:
			return false;
		}

		return true;

	}

	/**
	 * Jackson escapes msg, so file names or exception text containing quotes still produce valid
	 * JSON.
	 */
	private String genJsonResponse(boolean success, String msg){

		ObjectMapper mapper = new ObjectMapper();
		ObjectNode root = mapper.createObjectNode();
		root.put("success", success);
		root.put("msg", msg);

		return root.toString();
	}

}
