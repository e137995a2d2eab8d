/*
 * Loads Blender files from a fixed directory on disk through BlenderLoader and checks the
 * resulting Java 3D scene. The checks cover one Shape3D per mesh object, vertex counts, diffuse
 * colours, and an identical result by path or by URL. These tests need those sample files to be
 * installed.
 */
package lm.blender.loader;

import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;

import org.junit.Test;

public class BlenderLoaderTest {
	static final String BLEND = "/usr/share/assimp/models/BLEND/";

	static Shape3D shape(BranchGroup _bg, int _index) {
		return (Shape3D)_bg.getChild(_index);
	}

	static Color3f diffuse(Shape3D _shape) {
		Color3f c = new Color3f();
		_shape.getAppearance().getMaterial().getDiffuseColor(c);
		return c;
	}

	@Test
	public void loadsFourCubesWithTheirMaterials() throws Exception {
		BranchGroup bg = new BlenderLoader().load(BLEND + "4Cubes4Mats_248.blend").getSceneGroup();

		assertEquals(4, bg.numChildren());
		for(int i = 0; i < 4; i++) {
			// A cube's six quads each become two triangles, 6 × 6 = 36 vertices; index 1 is read
			// because slot 0 holds no geometry.
			assertEquals(36, ((GeometryArray)shape(bg, i).getGeometry(1)).getVertexCount());
		}
		assertEquals(new Color3f(0.8606409f, 0.048053507f, 0.06018179f), diffuse(shape(bg, 0)));
	}

	@Test
	public void trianglesGetOneTriangleAndNoMaterialFallsBackToGrey() throws Exception {
		BranchGroup bg = new BlenderLoader().load(BLEND + "Suzanne_248.blend").getSceneGroup();

		assertEquals(1, bg.numChildren());
		// Quads give six vertices and triangles three: 1872 × 6 + 128 × 3 = 11616.
		assertEquals(1872 * 6 + 128 * 3, ((GeometryArray)shape(bg, 0).getGeometry(1)).getVertexCount());
		assertEquals(new Color3f(0.5f, 0.5f, 0.5f), diffuse(shape(bg, 0)));
	}

	@Test
	public void loadsFromAUrlAsFromAPath() throws Exception {
		String path = BLEND + "4Cubes4Mats_248.blend";
		BranchGroup byPath = new BlenderLoader().load(path).getSceneGroup();
		BranchGroup byUrl = new BlenderLoader().load(new File(path).toURI().toURL()).getSceneGroup();

		assertEquals(4, byUrl.numChildren());
		for(int i = 0; i < 4; i++) {
			assertEquals(diffuse(shape(byPath, i)), diffuse(shape(byUrl, i)));
		}
	}

	@Test
	public void readsOnlyTheStructuresAskedFor() throws Exception {
		String path = BLEND + "4Cubes4Mats_248.blend";
		assertEquals(4, new BlenderLoader(null).load(path).getSceneGroup().numChildren());

		// Without Material in the list the shapes still load, but each one falls back to the grey
		// default.
		BranchGroup bg = new BlenderLoader(new String[] { "Base", "Object", "ListBase", "Scene",
				"Mesh", "MVert", "MEdge", "MFace", "Link", "Link4" }).load(path).getSceneGroup();
		assertEquals(4, bg.numChildren());
		for(int i = 0; i < 4; i++) {
			assertEquals(new Color3f(0.5f, 0.5f, 0.5f), diffuse(shape(bg, i)));
		}
	}

	@Test
	public void aMissingFileGivesAnEmptyScene() throws Exception {
		assertEquals(0, new BlenderLoader().load(BLEND + "missing.blend").getSceneGroup().numChildren());
	}
}
