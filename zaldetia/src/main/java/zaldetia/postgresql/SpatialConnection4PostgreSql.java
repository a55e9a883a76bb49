package zaldetia.postgresql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.postgresql.jdbc.PgConnection;

import zaldetia.AbstractSpatialConnection;
import zaldetia.SpatialDriverManager;

/**
 * PostgreSQL/PostGIS connection that passes the detected PostGIS schema prefix on to its shape and
 * WKT conversions.
 */
public class SpatialConnection4PostgreSql extends AbstractSpatialConnection {

  /** The prefix of the PostGIS schema used in this database.
   ** Can be either an empty string or have the form 'schemaName.' */
  private String postGisSchema="";

  public SpatialConnection4PostgreSql () {
    try {
      Class.forName("org.postgresql.Driver");
    } catch (ClassNotFoundException ex) {
      System.err.println("SpatialConnection4PostgreSql: Error while loading driver:");
      ex.printStackTrace();
    }
    sc=new ShapeConversion4PostgreSql(null,"");
    wc=new WKTConversion4PostgreSQL(null,"");
    // try to use conversions to geometries but ignore failure
    try {
      gc=new GeometryConversion4PostgreSql();
    } catch (Throwable ex) {
      System.out.println("SpatialConnection4PostgreSql: INFO: Geometry conversions are not provided!");
    }
  }
  public SpatialConnection4PostgreSql (Connection c) {
    // Conversions start with an empty schema prefix; propagateConnection below replaces it once
    // the schema is known.
    super(c,new ShapeConversion4PostgreSql(c,""),null,new WKTConversion4PostgreSQL(c,""));
    try {
      Class.forName("org.postgresql.Driver");
    } catch (ClassNotFoundException ex) {
      System.err.println("SpatialConnection4PostgreSql: Error while loading driver:");
      ex.printStackTrace();
    }
    // try to use conversions to geometries but ignore failure
    try {
      // Throwable is caught so any failure, errors included, only leaves gc unset and construction
      // goes on.
      gc=new GeometryConversion4PostgreSql();
    } catch (Throwable ex) {
      System.out.println("SpatialConnection4PostgreSql: INFO: Geometry conversions are not provided!");
    }
    // register data types used for representing PostGIS-objects
    ((PgConnection)c).addDataType("geometry","org.postgis.PGgeometry");
    ((PgConnection)c).addDataType("box3d","org.postgis.PGbox3d");
    // here c has been set
    propagateConnection();
  }

  public SpatialConnection4PostgreSql (String host, String port, String db, String user, String password) throws SQLException {
    // Unlike the other constructors, a failure creating the geometry conversion here aborts
    // construction.
    super(SpatialDriverManager.getConnection("jdbc:postgresql://"+host+":"+port+"/"+db,user,password),
          new ShapeConversion4PostgreSql(null,""),
          new GeometryConversion4PostgreSql(),
          new WKTConversion4PostgreSQL(null,""));
    try {
      Class.forName("org.postgresql.Driver");
    } catch (ClassNotFoundException ex) {
      System.err.println("SpatialConnection4PostgreSql: Error while loading driver:");
      ex.printStackTrace();
    }
    // here c has been set
    propagateConnection();
  }

  /** Sets the parameter c as the connection to the database, also
   ** registering the respective data types used for representing
   ** PostGIS-objects. */
  @Override
  public void setConnection (Connection c) {
    // The base call must come first, because propagateConnection reads the stored connection; c
    // must be a PgConnection or the casts below throw.
    super.setConnection(c);
    // register data types used for representing PostGIS-objects
    ((PgConnection)c).addDataType("geometry","org.postgis.PGgeometry");
    ((PgConnection)c).addDataType("box3d","org.postgis.PGbox3d");
    // here c has been set
    propagateConnection();
  }

  /** Propagates the database connection to the conversion objects. */
  protected void propagateConnection () {
    // try to determine the PostGIS schema
    try (Statement stmt=c.createStatement()) {
      // Only the first row is used; if several schemas hold spatial_ref_sys, just a warning is
      // printed.
      ResultSet res=stmt.executeQuery("SELECT table_schema FROM information_schema.tables WHERE table_name = 'spatial_ref_sys'");
      if (res.next()) {
        // For schema public the prefix becomes "public.", giving calls such as public.ST_AsText.
        postGisSchema=res.getString(1)+".";
        if (res.next())
          System.out.println("SpatialConnection4PostgreSql: WARNING! More than one PostGIS schema detected! "+postGisSchema+" is used!");
      }
      else
        System.out.println("SpatialConnection4PostgreSql: WARNING! No PostGIS schema detected!");
    } catch (Exception ex) {
      // On failure or no match the previous prefix is kept (initially empty) and is still passed
      // on.
      System.out.println("SpatialConnection4PostgreSql: WARNING! Error while detecting PostGIS schema ("+ex+")");
    }
    // pass the detected postGIS schema to the conversion objects
    ((WKTConversion4PostgreSQL)wc).setConnection(c,postGisSchema);
    ((ShapeConversion4PostgreSql)sc).setConnection(c,postGisSchema);
  }

}
