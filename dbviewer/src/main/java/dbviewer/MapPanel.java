package dbviewer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * Painel que desenha as geometrias de uma coluna espacial, ajustadas ao painel
 * pelo retângulo que as envolve, com o eixo y para cima. Um retângulo
 * arrastado sobre o mapa é passado a {@link #windowSelected(Rectangle2D)}.
 */
public class MapPanel extends JPanel {

	private List<Object> shapes = new ArrayList<Object> ();
	private Rectangle2D bounds = null;
	private Point dragStart = null;
	private Rectangle drag = null;

	public MapPanel () {
		setBackground (Color.WHITE);
		MouseAdapter mouse = new MouseAdapter () {
			public void mousePressed (MouseEvent e) {
				dragStart = e.getPoint();
			}

			public void mouseDragged (MouseEvent e) {
				drag = new Rectangle (dragStart);
				drag.add (e.getPoint());
				repaint ();
			}

			public void mouseReleased (MouseEvent e) {
				if (drag != null && bounds != null)
					try {
						windowSelected (getTransform().createInverse().createTransformedShape(drag).getBounds2D());
					} catch (NoninvertibleTransformException ex) {
					}
				drag = null;
				repaint ();
			}
		};
		addMouseListener (mouse);
		addMouseMotionListener (mouse);
	}

	/**
	 * Define as formas a desenhar, como as dá a conversão de formas (Point2D,
	 * Point2D[] ou Shape), e o mapa ajusta-se ao retângulo que as envolve.
	 */
	public void setShapes (List<Object> shapes) {
		this.shapes = shapes;
		bounds = null;
		for (Object shape : shapes) {
			if (shape instanceof Shape)
				bounds = union (bounds, ((Shape)shape).getBounds2D());
			for (Point2D p : points (shape))
				bounds = union (bounds, new Rectangle2D.Double (p.getX(), p.getY(), 0, 0));
		}
		repaint ();
	}

	private static Rectangle2D union (Rectangle2D a, Rectangle2D b) {
		return a == null ? b : a.createUnion (b);
	}

	/**
	 * @return os pontos de um Point2D ou Point2D[]; nenhum para as demais formas
	 */
	private static Point2D[] points (Object shape) {
		return shape instanceof Point2D[] ? (Point2D[])shape
			: shape instanceof Point2D ? new Point2D[] { (Point2D)shape } : new Point2D[0];
	}

	/**
	 * Chamado com o retângulo arrastado, em coordenadas do mapa.
	 */
	protected void windowSelected (Rectangle2D window) {
	}

	/**
	 * @return a transformação das coordenadas do mapa para as do painel
	 */
	protected AffineTransform getTransform () {
		double margin = 10;
		double sx = bounds.getWidth() > 0 ? (getWidth() - 2*margin) / bounds.getWidth() : Double.POSITIVE_INFINITY;
		double sy = bounds.getHeight() > 0 ? (getHeight() - 2*margin) / bounds.getHeight() : Double.POSITIVE_INFINITY;
		double scale = Math.min (sx, sy);
		if (Double.isInfinite (scale))
			scale = 1;
		AffineTransform t = AffineTransform.getTranslateInstance (getWidth() / 2.0, getHeight() / 2.0);
		t.scale (scale, -scale);
		t.translate (-bounds.getCenterX(), -bounds.getCenterY());
		return t;
	}

	protected void paintComponent (Graphics g) {
		super.paintComponent (g);
		Graphics2D g2 = (Graphics2D)g;
		if (bounds != null) {
			AffineTransform t = getTransform();
			for (Object shape : shapes) {
				g2.setColor (Color.BLUE);
				for (Point2D p : points (shape)) {
					Point2D q = t.transform (p, null);
					g2.fill (new Ellipse2D.Double (q.getX() - 3, q.getY() - 3, 6, 6));
				}
				if (shape instanceof Shape) {
					Shape s = t.createTransformedShape ((Shape)shape);
					if (shape instanceof Area) {
						g2.setColor (Color.CYAN);
						g2.fill (s);
						g2.setColor (Color.BLUE);
					}
					g2.draw (s);
				}
			}
		}
		if (drag != null) {
			g2.setColor (Color.RED);
			g2.draw (drag);
		}
	}
}
