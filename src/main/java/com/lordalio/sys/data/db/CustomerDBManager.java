package com.lordalio.sys.data.db;

import com.lordalio.sys.auth.Crypt;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import org.h2.jdbcx.JdbcConnectionPool;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * JDBC access to one database (H2, embedded with AUTO_SERVER so that data collectors can write
 * readings while the webapp runs). Rows come back as JSON objects whose keys are the column
 * names in camelCase.
 */
public class CustomerDBManager {

	private final JdbcConnectionPool pool;

	public CustomerDBManager(String jdbcUrl, int maxConnections) {
		pool = JdbcConnectionPool.create(jdbcUrl, "sa", "");
		if (maxConnections > 0) {
			pool.setMaxConnections(maxConnections);
		}
	}

	private Connection getConnection() throws SQLException {
		return pool.getConnection();
	}

	public void close() {
		pool.dispose();
	}

	/**
	 * Creates the schema and reference data of a new database from a classpath script; true when
	 * the database was new.
	 */
	public boolean createIfNew(String scriptResource) throws SQLException {
		if (queryObject("SELECT table_name FROM information_schema.tables WHERE table_schema = 'PUBLIC' AND table_name = 'USERS'") != null) {
			return false;
		}
		update("RUNSCRIPT FROM 'classpath:" + scriptResource + "'");
		return true;
	}

	/** Runs an INSERT and gives the generated id. */
	public int insert(String sql, Object... params) throws SQLException {
		try (Connection con = getConnection();
				PreparedStatement ps = prepare(con, sql, Statement.RETURN_GENERATED_KEYS, params)) {
			ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys()) {
				return keys.next() ? keys.getInt(1) : -1;
			}
		}
	}

	/** Runs an UPDATE, DELETE or other statement and gives the count of rows changed. */
	public int update(String sql, Object... params) throws SQLException {
		try (Connection con = getConnection();
				PreparedStatement ps = prepare(con, sql, Statement.NO_GENERATED_KEYS, params)) {
			return ps.executeUpdate();
		}
	}

	@SuppressWarnings("unchecked")
	public JSONArray queryList(String sql, Object... params) throws SQLException {
		JSONArray list = new JSONArray();
		try (Connection con = getConnection();
				PreparedStatement ps = prepare(con, sql, Statement.NO_GENERATED_KEYS, params);
				ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				JSONObject row = new JSONObject();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					row.put(camelCase(md.getColumnLabel(i)), jsonValue(rs.getObject(i)));
				}
				list.add(row);
			}
		}
		return list;
	}

	/** The first row of the query, or null when there is none. */
	public JSONObject queryObject(String sql, Object... params) throws SQLException {
		JSONArray list = queryList(sql, params);
		return list.isEmpty() ? null : (JSONObject) list.get(0);
	}

	public void updateUserPasswordUncrypted(int userId, String password) throws SQLException {
		update("UPDATE users SET password = ? WHERE id = ?", Crypt.encrypt(password), userId);
	}

	private PreparedStatement prepare(Connection con, String sql, int keys, Object... params) throws SQLException {
		PreparedStatement ps = con.prepareStatement(sql, keys);
		for (int i = 0; i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
		return ps;
	}

	private static Object jsonValue(Object value) throws SQLException {
		if (value == null || value instanceof Number || value instanceof Boolean || value instanceof String) {
			return value;
		}
		if (value instanceof Date) {
			return ((Date) value).getTime();
		}
		if (value instanceof Clob) {
			Clob clob = (Clob) value;
			return clob.getSubString(1, (int) clob.length());
		}
		return value.toString();
	}

	private static String camelCase(String column) {
		StringBuilder name = new StringBuilder();
		boolean upper = false;
		for (char c : column.toLowerCase().toCharArray()) {
			if (c == '_') {
				upper = true;
			} else {
				name.append(upper ? Character.toUpperCase(c) : c);
				upper = false;
			}
		}
		return name.toString();
	}
}
