// Stand-in for GeckoLib's GeoBone: a named bone of a loaded model with its pivot, rotation (radians) and
// position offset (pixels), and its child bones; it has no cubes.
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;

public class GeoBone {
    private final String name;
    /**
     * The pivot is final in this stub, whereas GeckoLib's bone can have its pivot changed after
     * baking through updatePivot.
     */
    private final float pivotX, pivotY, pivotZ;
    private float rotX, rotY, rotZ;
    private float posX, posY, posZ;
    private final List<GeoBone> children = new ArrayList<>();

    public GeoBone(String name, float pivotX, float pivotY, float pivotZ) {
        this.name = name;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.pivotZ = pivotZ;
    }

    public String getName() {
        return name;
    }

    public List<GeoBone> getChildBones() {
        return children;
    }

    public float getPivotX() {
        return pivotX;
    }

    public float getPivotY() {
        return pivotY;
    }

    public float getPivotZ() {
        return pivotZ;
    }

    public float getRotX() {
        return rotX;
    }

    public float getRotY() {
        return rotY;
    }

    public float getRotZ() {
        return rotZ;
    }

    public float getPosX() {
        return posX;
    }

    public float getPosY() {
        return posY;
    }

    public float getPosZ() {
        return posZ;
    }

    public void updateRotation(float xRot, float yRot, float zRot) {
        this.rotX = xRot;
        this.rotY = yRot;
        this.rotZ = zRot;
    }

    public void updatePosition(float posX, float posY, float posZ) {
        this.posX = posX;
        this.posY = posY;
        this.posZ = posZ;
    }
}
