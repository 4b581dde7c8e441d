package com.garribex.cavelib.carto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.effect.DropShadow;
import javafx.scene.effect.Effect;
import javafx.scene.paint.Color;
import javafx.scene.shape.Shape;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A drawable map element on a layer, with a style and a selection state. It builds its own JavaFX nodes
 * (the element is their user data) for a display scale and page factor.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class Element implements NodeUpdateable {

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final Effect SELECTED_EFFECT = new DropShadow(8, Color.DODGERBLUE);

    private int id = NEXT_ID.getAndIncrement();
    private ElementType type;
    private Layer layer = new Layer("Default");
    private Style style = new Style();

    private transient boolean selected;
    protected transient boolean editActive;
    protected transient Node mainNode;
    protected transient List<Node> nodes = new ArrayList<>();
    protected transient double displayScale = 1.0;
    protected transient boolean relativeSize = true;
    protected transient double pageFactor = 1.0;

    protected Element(ElementType type) {
        this.type = type;
    }

    /** Copies style and layer of another element (copy constructors). */
    protected void copyBase(Element other) {
        this.type = other.type;
        this.layer = other.layer;
        this.style = new Style(other.style);
    }

    /** For parts saved inside their element (grips): no layer and style of their own in the file. */
    void dropLook() {
        layer = null;
        style = null;
    }

    public ElementType getType() {
        return type;
    }

    public void setType(ElementType type) {
        this.type = type;
    }

    public Layer getLayer() {
        return layer;
    }

    public void setLayer(Layer layer) {
        this.layer = layer;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = new Style(style);
    }

    public int getID() {
        return id;
    }

    void newID() {
        id = NEXT_ID.getAndIncrement();
    }

    /** Ids of this element and of the parts that can be targeted (spline grips). */
    public Collection<Integer> getIDs() {
        return List.of(id);
    }

    public Element getParent() {
        return null;
    }

    public boolean isSelected() {
        return selected;
    }

    public void select() {
        selected = true;
        showSelection();
    }

    public void unSelect() {
        selected = false;
        showSelection();
    }

    private void showSelection() {
        if (mainNode != null) {
            mainNode.setEffect(selected ? SELECTED_EFFECT : null);
        }
    }

    public void editActivate() {
        editActive = true;
    }

    void editDeactivate() {
        editActive = false;
    }

    public List<Node> getNodes() {
        return nodes;
    }

    public Node getMainNode() {
        return mainNode;
    }

    public List<Node> buildNodes(double displayScale, boolean relativeSize, double pageFactor) {
        nodes = new ArrayList<>();
        nodes.add(buildNode(displayScale, relativeSize, pageFactor));
        return nodes;
    }

    public Node buildNode(double displayScale, boolean relativeSize, double pageFactor) {
        this.displayScale = displayScale;
        this.relativeSize = relativeSize;
        this.pageFactor = pageFactor;
        mainNode = createNode();
        mainNode.setUserData(this);
        mainNode.setId(nodeId());
        updateMainNode();
        return mainNode;
    }

    @Override
    public void updateMainNode() {
        if (mainNode != null) {
            updateNode(mainNode);
            showSelection();
        }
    }

    protected abstract Node createNode();

    /** Sets geometry and paint of a node made by createNode from the model. */
    protected abstract void updateNode(Node node);

    protected String nodeId() {
        return ElementType.CARTOELEMENT.name() + type.name();
    }

    protected double strokeWidth(Style st) {
        return relativeSize ? st.getStrokeThickness() / displayScale : pageFactor * st.getStrokeThickness();
    }

    protected void paint(Shape shape, Style st) {
        shape.setStroke(st.getStrokeColor());
        shape.setStrokeWidth(strokeWidth(st));
        shape.setFill(st.getFillColor());
    }

    /** The model points, moved when the selection rectangle changes. */
    protected List<Point> getPoints() {
        return List.of();
    }

    /** Outline in map coordinates used for selection and erasing (null if the element has none). */
    protected Shape hitShape() {
        Node node = createNode();
        updateNode(node);
        return node instanceof Shape ? (Shape) node : null;
    }

    boolean intersects(Shape zone) {
        Shape shape = hitShape();
        return shape != null && !Shape.intersect(zone, shape).getBoundsInLocal().isEmpty();
    }

    public Bounds getBounds() {
        Shape shape = hitShape();
        return shape == null ? null : shape.getBoundsInLocal();
    }

    /** Maps the element from the old selection frame into the new one. */
    public void changeFromSelectionRectangle(QuadReference oldRef, QuadReference newRef) {
        getPoints().forEach(p -> p.setPosition(oldRef.map(p.getPosition(), newRef)));
    }

    // JAXB: keeps new ids above the loaded ones
    void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
        NEXT_ID.accumulateAndGet(id + 1, Math::max);
    }
}
