package dao;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DbQuery {
	Connection con;
	PreparedStatement ps;
	ResultSet rs;

	/**
	 * Throws IllegalStateException when the driver is missing or the connection cannot be opened.
	 */
	public DbQuery(){
		try{
			Class.forName(DB.driverName);
			con = DriverManager.getConnection(DB.connectionURL);
		}catch(SQLException e){
			throw new IllegalStateException(e);
		}catch (ClassNotFoundException e){
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Closes the connection, with its statements; call it once this DbQuery is no longer needed.
	 */
	public void close(){
		try {
			con.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Closes the connection if close() was never called.
	 */
	protected void finalize(){
		close();
	}
	
	/**
	 * Returns false when the entry could not be stored.
	 */
	public boolean addEntry(long downloadTime, int hashcode, String filename){
		
		try {
			ps = con.prepareStatement("INSERT INTO filelist VALUES(?, ?, ?)");
			ps.setLong(1, downloadTime);
			ps.setInt(2, hashcode);
			ps.setString(3, filename);
			ps.executeUpdate();
			ps.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * With several rows for one hashcode, the last row read wins; none gives null.
	 */
	public String getFilePath(int hashcode) {
		String filepath = null; 
		try {
			ps = con.prepareStatement("SELECT filename FROM filelist WHERE hashcode = ?");
			ps.setInt(1, hashcode);
			rs = ps.executeQuery();
			while (rs.next()) {
				filepath = rs.getString(1);
			}
			rs.close();
			ps.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return filepath;
	}

	/**
	 * Deletes every entry recorded before the given cutoff time in milliseconds.
	 */
	public void cleanUp(long cutoffTime) {
		try {
			ps = con.prepareStatement("DELETE FROM filelist WHERE downloadTime < ?");
			ps.setLong(1, cutoffTime);
			ps.executeUpdate();
			ps.close();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Some problem in Reading DB");
		}
	}
}
