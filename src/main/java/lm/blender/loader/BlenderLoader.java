/*
 * Java 3D loader for Blender files. `load` first has `GlobalStructure` read the structure
 * definitions, then `BlenderDB` read the data blocks. It then walks the object list of the first
 * "Scene" found. For each object whose data is a "Mesh", it builds a `Shape3D` from the mesh
 * faces: vertices are offset by the object's location and scaled by its size, normals are
 * generated, and a `Material` is taken from the mesh's material list. The endianness and pointer
 * size used by both parse passes come from this loader's getters. Loading from a `Reader` is not
 * supported.
 */
package lm.blender.loader;

import com.sun.j3d.loaders.IncorrectFormatException;
import com.sun.j3d.loaders.LoaderBase;
import com.sun.j3d.loaders.ParsingErrorException;
import com.sun.j3d.loaders.Scene;
import com.sun.j3d.loaders.SceneBase;
import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;

import java.io.FileNotFoundException;
import java.io.Reader;
import java.net.URL;
import java.util.Vector;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Material;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TriangleArray;
import javax.vecmath.Color3f;

public class BlenderLoader extends LoaderBase {
	/**
	 * Structure names kept in the database; blocks of any other structure are skipped by
	 * `BlenderDB` and cannot be reached through pointers.
	 */
	private static String[] defaultIncludeStruct = {
		"Base", "Object", "ListBase", "Scene", "World", "Lamp", "Material",
				"Camera", "Mesh", "MVert", "MEdge", "MFace", "Link", "Link4" };

	/**
	 * Defaults are big-endian with 4-byte pointers; both are read through the getters by the
	 * `BlenderDB` passes and by `BlenderObject.parse`.
	 */
	private boolean littleEndian = false;
	private int pointerSize = 4;

	/* littleEndian : true si le fichier bl a des low byte at first */
	public void setLittleEndian(boolean _littleEndian) {
		littleEndian = _littleEndian;
	}

	public void setPointerSize(int _pointerSize) {
		pointerSize = _pointerSize;
	}

	public boolean getLittleEndian() {
		return littleEndian;
	}

	public int getPointerSize() {
		return pointerSize;
	}

	private GlobalStructure gs = null;

	public GlobalStructure getGlobalStructure() {
		return gs;
	}

	/**
	 * Either constructor builds the `GlobalStructure` once, so the include set is fixed for the
	 * loader's lifetime.
	 */
	public BlenderLoader() {
		gs = new GlobalStructure(defaultIncludeStruct);
	}

	public BlenderLoader(String[] _includeStruct) {
		gs = new GlobalStructure(_includeStruct);
	}

	/**
	 * Always returns a scene; with no Scene block or no mesh the `BranchGroup` stays empty.
	 */
	@SuppressWarnings("deprecation")
	public Scene load(String _filename) throws FileNotFoundException,
			IncorrectFormatException, ParsingErrorException {

		BlenderDB db = new BlenderDB();
		SceneBase scene = new SceneBase();
		BranchGroup bg = new BranchGroup();
		BlenderObject blo = null;
		BlenderObject base = null;
		Shape3D shape = null;

		int nbFaces = -1;
		float[] loc = null;
		float[] scale = null;
		float[][] v = null;
		int nbVert = -1;
		int idx = -1;
		int oldIdx = -1;

		// index
		int i = -1;
		int j = -1;
		int k = -1;
		int l = -1;

		// object data
		Vector<Object[]> vertices = null;
		Vector<Object[]> faces = null;
		Vector<float[]> vertexCoord = null;
		TriangleArray triangleArray = null;
		GeometryInfo geoInfo = null;

		// material data
		int materialIndex = -1;
		BlenderObject material = null;
		Material shapeMaterial = null;

		float[] diffuse = null;
		float[] ambient = null;
		float[] specular = null;
		float[] emissive = null;

		// Must run before the database pass, which needs the include set and the structure sizes.
		gs.parseBlendFile(_filename, this);
		db.parseBlendFile(_filename, this, gs);

		// Every iteration walks the object list of `sceneObjects.get(0)`, following "base.first"
		// and then "next" until a pointer resolves to null.
		Vector<BlenderObject> sceneObjects = db.getAll("Scene");
		// une boucle for inutile..
		for(i = 0; i < sceneObjects.size(); i++) {

			// boucle sur tous les objets (on pourrait demander l'index)
			for(base = (BlenderObject)sceneObjects.get(0).getFirstObject(gs,
					"base", "first")[0]; base != null; base = (BlenderObject)base
					.getFirstObject(gs, "next")[0]) {
				// No rotation is read; only location and per-axis size are applied to the vertices
				// below.
				loc = base.getObjectAsPrimitiveArray(gs, float[].class, new String[] {
								"object", "loc" });
				scale = base.getObjectAsPrimitiveArray(gs, float[].class,
						new String[] { "object", "size" });

				/*
				 * traite mesh
				 */
				blo = (BlenderObject)base.getFirstObject(gs, "object", "data")[0];
				// Objects whose data is not a Mesh, such as lamps or cameras, add nothing to the
				// scene.
				if(blo != null && blo.getRefStructureName().equals("Mesh")) {
					shape = new Shape3D();
					nbFaces = ((int[])blo.getObjectAsPrimitiveArray(gs, int[].class,
							new String[] { "totface" }))[0];

					vertices = blo.getObject(gs, "mvert", "co");
					// faces : on concatene les v1, v2, v3 et v4 contigus
					faces = blo.getObject(gs, "mface", "v1");
					// The four getObject results are appended in turn, so vertex k of face j sits
					// at j + k*nbFaces; with nbFaces = 2 the order is v1f0, v1f1, v2f0, v2f1,
					// v3f0, v3f1, v4f0, v4f1.
					faces.addAll(blo.getObject(gs, "mface", "v2"));
					faces.addAll(blo.getObject(gs, "mface", "v3"));
					faces.addAll(blo.getObject(gs, "mface", "v4"));
					vertexCoord = new Vector<float[]>();

					for(j = 0; j < nbFaces; j++) {

						/*
						 * recupere coordonnees des vertices d'une face
						 */
						// v4 pourra etre = v3 si triangle
						v = new float[4][3];
						nbVert = 0;
						oldIdx = -1;

						/* compte nb de vertex */
						// si v4 = v3 alors triangle
						for(k = 0; k < 4; k++) {
							// Counts indices that differ from the previous one, and ignores a
							// fourth index of 0; faces (5,6,7,0) and (0,1,2,0) give 3 (triangle),
							// (5,6,7,8) gives 4 (quad).
							idx = (Integer)faces.get(j + k * nbFaces)[0];
							if(idx != oldIdx && !(k == 3 && idx == 0)) {
								nbVert = nbVert + 1;
							}
							oldIdx = idx;
						}

						/* recuperation coord */
						for(k = 0; k < 4; k++) {
							// All four slots are filled even for triangles; for v4 = 0 slot 3
							// holds vertex 0 and is not used.
							idx = (Integer)faces.get(j + k * nbFaces)[0];
							for(l = 0; l < 3; l++) {
								v[k][l] = (Float)vertices.get(idx)[l];
							}
						}

						/*
						 * traite les 3 ou 4 vertex d'une face v0 v1 v2 match
						 * v4 => 1 triangle v0 v1 v2 ! match v4 => 2 triangles
						 */
						if(nbVert > 2) {

							for(l = 0; l < 3; l++) {
								// First triangle uses v0, v1, v2, each vertex as loc + coord *
								// scale per axis; with loc 1, scale 2 and coord 3 that gives 7.
								vertexCoord.add(new float[] { loc[0] + v[l][0] * scale[0], 
										loc[1] + v[l][1] * scale[1],
										loc[2] + v[l][2] * scale[2] });
							}

							if(nbVert > 3) {
								// Skipping l == 1 gives v0, v2, v3, the second half of the quad;
								// faces with fewer than 3 distinct indices add nothing.
								for(l = 0; l < 4; l++) {
									if(l == 1) {
										continue;
									}
									vertexCoord.add(new float[] { loc[0] + v[l][0] * scale[0],
											loc[1] + v[l][1] * scale[1], loc[2] + v[l][2] * scale[2] });
								}
							}
							
						}
					}
					// vertexCoord holds three entries per triangle, so its size is the vertex
					// count.
					triangleArray = new TriangleArray(vertexCoord.size(), 3);
					for(j = 0; j < vertexCoord.size(); j++) {
						triangleArray.setCoordinate(j, vertexCoord.get(j));
					}
					geoInfo = new GeometryInfo(triangleArray);

					NormalGenerator normGen = new NormalGenerator();
					// A crease angle of pi keeps every edge below the crease threshold, so normals
					// are smoothed across all adjacent faces.
					normGen.setCreaseAngle(Math.PI);
					normGen.generateNormals(geoInfo);
					shape.addGeometry(geoInfo.getGeometryArray());

					/* Traitement de la matiere - index */
					// prend la premiere face du vecteur. FIXME
					materialIndex = ((Character)blo.getObject(gs, "mface",
							"mat_nr").get(0)[0]).charValue();
					// Only the first face's mat_nr picks the material for the whole mesh.
					try {
						// prend le premier material du vecteur. FIXME
						material = (BlenderObject)blo.getObject(gs, "mat", "next").get(0)[0];
						// Follows "id.next" mat_nr times from the first material; with mat_nr 2
						// the third material in the chain is used.
						while(materialIndex > 0) {
							material = (BlenderObject)material.getObject(gs, "id", "next")
									.get(0)[0];
							materialIndex--;
						}

						diffuse = new float[3];
						ambient = new float[3];
						specular = new float[3];
						emissive = new float[3];

						diffuse[0] = (Float)material.getFirstObject(gs, "r")[0];
						diffuse[1] = (Float)material.getFirstObject(gs, "g")[0];
						diffuse[2] = (Float)material.getFirstObject(gs, "b")[0];

						// Ambient is the ambient factor times each diffuse channel; with amb 0.5
						// and r 0.8 the red ambient is 0.4.
						ambient[0] = (Float)material.getFirstObject(gs, "amb")[0]
								* diffuse[0];
						ambient[1] = (Float)material.getFirstObject(gs, "amb")[0]
								* diffuse[1];
						ambient[2] = (Float)material.getFirstObject(gs, "amb")[0]
								* diffuse[2];

						specular[0] = (Float)material.getFirstObject(gs, "specr")[0];
						specular[1] = (Float)material.getFirstObject(gs, "specg")[0];
						specular[2] = (Float)material.getFirstObject(gs, "specb")[0];

						// The single emit value is used for all three channels, giving a grey
						// emission.
						emissive[0] = (Float)material.getFirstObject(gs, "emit")[0];
						emissive[1] = (Float)material.getFirstObject(gs, "emit")[0];
						emissive[2] = (Float)material.getFirstObject(gs, "emit")[0];

					} catch(Exception ex) {
						// Any failure in the material lookup, such as a null pointer or a cast
						// error, gives a mid-grey 0.5 for all four colours.
						emissive = specular = ambient = diffuse = new float[] { 0.5f,
								0.5f, 0.5f };
					}

					shapeMaterial = new Material();
					shapeMaterial.setAmbientColor(new Color3f(ambient));
					shapeMaterial.setEmissiveColor(new Color3f(emissive));
					shapeMaterial.setDiffuseColor(new Color3f(diffuse));
					shapeMaterial.setSpecularColor(new Color3f(specular));

					shape.setAppearance(new Appearance());
					shape.getAppearance().setMaterial(shapeMaterial);

					bg.addChild(shape);

				}
			}
		}

		scene.setSceneGroup(bg);
		return scene;
	}

	public Scene load(URL _url) throws FileNotFoundException,
			IncorrectFormatException, ParsingErrorException {
		// Passes the URL's path part, not decoded, as a file name.
		return load(_url.getFile());
	}

	public Scene load(Reader _reader) throws FileNotFoundException,
			IncorrectFormatException, ParsingErrorException {
		// Prints a French notice on stderr that this binary format is not read through a Reader,
		// then returns null.
		System.err.println("Les fichiers blender etant au format binaire,");
		System.err.println("et l'interface Reader étant davantage destinée à la");
		System.err.println("lecture des fichiers texte, la méthode load(Reader)");
		System.err.println("n'a pas été implantée.");
		System.err.println("Le commandant de bord et son équipage vous prie de ");
		System.err.println("bien vouloir nous excuser pour le dérangement occasionné.");
		return null;
	}

}
