/*
 * Implements the spatial statement and result-set interfaces as dynamic proxies around a driver
 * object. invoke dispatches on the method name: executeSpatialQuery wraps the driver's result set
 * in a further proxy that remembers the issuing statement proxy, and the geometry setters and
 * getters go through the getObject, setObject or updateObject overloads with the connection's
 * conversions. The conversions are fetched from conn on every call, so replacing one on the
 * connection affects existing proxies. Every other method is forwarded to the target by call.
 */
package zaldetia;

import com.vividsolutions.jts.geom.Geometry;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Verwirklicht SpatialStatement, PreparedSpatialStatement,
 * CallableSpatialStatement und SpatialResultSet als Proxy um das Objekt des
 * Datenbanktreibers: die raeumlichen Methoden konvertieren mit den
 * Konvertierungen der Verbindung, alle anderen gehen an das Treiberobjekt.
 */
class SpatialHandler implements InvocationHandler {

	/**
	 * Proxy interface whose getObject, setObject or updateObject overloads are looked up by
	 * reflection.
	 */
	private final Class<?> type;
	private final Object target;
	private final SpatialConnection conn;
	/** Das SpatialStatement, das ein SpatialResultSet geliefert hat. */
	private final SpatialStatement statement;

	private SpatialHandler(Class<?> type, Object target, SpatialConnection conn, SpatialStatement statement) {
		this.type = type;
		this.target = target;
		this.conn = conn;
		this.statement = statement;
	}

	/**
	 * The proxy implements only type; statement is null when wrapping statements and is the
	 * issuing statement proxy when wrapping result sets.
	 */
	static <T> T wrap(Class<T> type, Object target, SpatialConnection conn, SpatialStatement statement) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
			new SpatialHandler(type, target, conn, statement)));
	}

	@Override
	public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
		String name = m.getName();
		if (name.equals("executeSpatialQuery"))
			return wrap(SpatialResultSet.class, ((Statement)target).executeQuery((String)args[0]), conn, (SpatialStatement)proxy);
		if (name.equals("getSpatialStatement"))
			return statement;
		// Ein Proxy ist nur sich selbst gleich.
		if (name.equals("equals"))
			return proxy == args[0];
		// Identity hash matches identity equals; forwarding either to the target would compare the
		// driver object with a proxy.
		if (name.equals("hashCode"))
			return System.identityHashCode(proxy);
		// Spalte bzw. Parameter ueber Index oder Namen, wie getObject und setObject
		Class<?> key = m.getParameterCount() > 0 ? m.getParameterTypes()[0] : null;
		// key is int.class or String.class, so setGeometry(2, g) resolves setObject(int, Object)
		// and updateGeometry("geom", g) resolves updateObject(String, Object).
		if (name.equals("setGeometry") || name.equals("updateGeometry")) {
			String setter = target instanceof ResultSet ? "updateObject" : "setObject";
			return call(type.getMethod(setter, key, Object.class),
				args[0], conn.getGeometryConversion().toObject((Geometry)args[1]));
		}
		if (name.equals("getShape"))
			return conn.getShapeConversion().toShape(getObject(key, args[0]));
		if (name.equals("getMBR"))
			return conn.getShapeConversion().toRectangle2D(getObject(key, args[0]));
		if (name.equals("getWKT"))
			return conn.getWKTConversion().toWKT(getObject(key, args[0]));
		// Covers getGeometry and typed getters such as getPoint: any method returning a Geometry
		// subtype converts the value and casts it to that declared type.
		if (Geometry.class.isAssignableFrom(m.getReturnType()))
			return m.getReturnType().cast(conn.getGeometryConversion().toGeometry(getObject(key, args[0])));
		return call(m, args);
	}

	private Object getObject(Class<?> key, Object columnOrParameter) throws Throwable {
		return call(type.getMethod("getObject", key), columnOrParameter);
	}

	/**
	 * Unwrapping InvocationTargetException makes callers see the driver's own exception, e.g. an
	 * SQLException, instead of the reflection wrapper.
	 */
	private Object call(Method m, Object... args) throws Throwable {
		try {
			return m.invoke(target, args);
		} catch (InvocationTargetException ex) {
			throw ex.getCause();
		}
	}

}
