/*
 * Loads the Blender file named by the first argument into a Java 3D scene. For each child shape it
 * prints the vertex count of every non-null geometry, along with the shape's diffuse colour. Each
 * child is cast to Shape3D and must carry an appearance with a material.
 */
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;

import lm.blender.loader.BlenderLoader;

/**
 * Exemple : charge un fichier blender et affiche ses shapes
 */
public class LoadBlend {
	public static void main(String[] _args) throws Exception {
		BranchGroup bg = new BlenderLoader().load(_args[0]).getSceneGroup();
		Color3f diffuse = new Color3f();

		System.out.println(bg.numChildren() + " shapes");
		for(int i = 0; i < bg.numChildren(); i++) {
			Shape3D shape = (Shape3D)bg.getChild(i);
			shape.getAppearance().getMaterial().getDiffuseColor(diffuse);
			for(int j = 0; j < shape.numGeometries(); j++) {
				// new Shape3D() laisse une geometrie nulle a l'index 0
				if(shape.getGeometry(j) != null) {
					System.out.println("shape " + i + ": "
							+ ((GeometryArray)shape.getGeometry(j)).getVertexCount()
							+ " vertices, diffuse " + diffuse);
				}
			}
		}
	}
}
