/*
 * Flattens the customer's location tree JSON into a three-column Swing table model (Type, Path,
 * Name), with rows in depth-first order. Top-level nodes use their own name as the path. Each
 * child path is its parent's path, a backslash and its name, so Plant > Line1 > Pump gives Plant,
 * Plant\Line1 and Plant\Line1\Pump. The getters return null for indexes out of range instead of
 * throwing.
 */
package com.lordalio.ui.reporting;

import com.lordalio.sys.auth.AppUser;
import com.lordalio.sys.run.LaunchProcess;
import com.lordalio.sysitems.customer.data.CustomerDataManager;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class TreeListData extends AbstractTableModel {

	private static final long serialVersionUID = 6598477073462819155L;
	
	private static final String CHILDREN = "childs";

	private List<String> columnNames = new ArrayList<>();
	private List<List<String>> data = new ArrayList<>();
	

	
	/**
	 * Fills every row in the constructor, so the model is a snapshot taken when it is built.
	 */
	public TreeListData(AppUser appUser) {

		CustomerDataManager cdm = LaunchProcess.getCustomerDataManagerBySysItem(appUser);
		
		//HEADERS
		columnNames.add("Type");
		columnNames.add("Path");
		columnNames.add("Name");
		
		JSONArray tree = cdm.getFullLocationTreeJSON();
		
		for (int i=0; i < tree.size(); i++) {
	        	JSONObject row = (JSONObject)tree.get(i);
	        	List<String> dataRow = new ArrayList<>();
	        	// The casts to String throw ClassCastException if "typenode" or "name" holds a
	        	// non-string value; a missing key gives null.
	        	dataRow.add((String)row.get("typenode"));
	        	dataRow.add((String)row.get("name"));
	        	dataRow.add((String)row.get("name"));
	        	data.add(dataRow);
	        	
	        	// Children follow right after their parent, which keeps each subtree together in
	        	// row order.
	        	if(row.containsKey(CHILDREN)){
	        		getTreeListNode((JSONArray)row.get(CHILDREN), (String)row.get("name"));
	        	}
	        }
	}
		
	private void getTreeListNode(JSONArray subTree, String parentName) {
		for (int i=0; i < subTree.size(); i++) {
        	JSONObject row = (JSONObject)subTree.get(i);
        	// Concatenation turns a missing name into the text "null" in the path, whereas the
        	// Name column gets a real null.
        	String path = parentName+"\\"+row.get("name");
        	List<String> dataRow = new ArrayList<>();
        	dataRow.add((String)row.get("typenode"));
        	dataRow.add(path);
        	dataRow.add((String)row.get("name"));
        	data.add(dataRow);
        	
        	if(row.containsKey(CHILDREN)){
        		getTreeListNode((JSONArray)row.get(CHILDREN), path);
        	}
        }
		
	}

	@Override
	public int getColumnCount() {
		return columnNames.size();
	}

	@Override
	public int getRowCount() {
		return data.size();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// Checks the row bound before data.get, so a bad row index returns null rather than
		// throwing.
		if (rowIndex < 0 || rowIndex >= data.size() || columnIndex < 0 || columnIndex >= data.get(rowIndex).size()) {
			return null;
		}
		return data.get(rowIndex).get(columnIndex);
	}
	
	@Override
	public String getColumnName(int column) {
		if (column < 0 || column >= columnNames.size()) {
			return null;
		}
		return columnNames.get(column);
	}
	
}
