package zaldetia.postgresql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;

import org.postgis.PGgeometry;
import org.postgresql.util.PGobject;

import zaldetia.WKTConversion;

public class WKTConversion4PostgreSQL implements WKTConversion {

  private Connection conn;

  /** The prefix of the PostGIS schema used in this database.
   ** Can be either an empty string or have the form 'schemaName.' */
  private String postGisSchema="";

  public WKTConversion4PostgreSQL (Connection conn, String postGisSchema) {
    this.conn=conn;
    this.postGisSchema=postGisSchema;
  }

  public void setConnection (Connection c, String postGisSchema) {
    conn=c;
    this.postGisSchema=postGisSchema;
  }

  @Override
  public String toWKT (Object geom) {
    // Null maps to the text NULL, not to a Java null.
    if (geom==null)
      return "NULL";
    if (geom instanceof PGgeometry)
      return ((PGgeometry)geom).getValue();
    // PGgeometry is tested first because it is itself a PGobject; the remaining PGobjects are
    // converted by the server.
    if (geom instanceof PGobject) { // for geography object
      try (PreparedStatement stmt=conn.prepareStatement("SELECT "+postGisSchema+"ST_AsText(?::"+postGisSchema+"geography)")) {
        // bound as untyped so the cast behaves like a literal
        stmt.setObject(1,geom.toString(),Types.OTHER);
        ResultSet res=stmt.executeQuery();
        res.next();
        String wkt=res.getString(1);
        res.close();
        return wkt;
      } catch (Exception ex) {
        // Any failure, including an unset connection, yields an empty string.
        return "";
      }
    }
    return "UNKNOWN";
  }
}
