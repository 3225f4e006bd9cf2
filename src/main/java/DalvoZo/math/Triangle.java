package DalvoZo.math;

/** Class to represent a triangle. Contains three vertex indices and two arrays
 * for normal and texture indices.
 * 
 * <p>Key variables:<ul>
 * <li> int[3] vertices - indices of the vertices making up the triangle
 * <li> int[3] normals - indices of the corresponding normals
 * <li> int[3] texCoords - indices of the texture coordinates
 */
public class Triangle implements Comparable
{
	public int[] vertices;
	public int[] normals;
	public int[] texCoords;
	
	public Triangle()
	{
		vertices = new int[3];
		normals = new int[3];
		texCoords = new int[3]; 
	}
	
	/**
	 * The index arrays are copied, so the new triangle shares no arrays with t.
	 */
	public Triangle(Triangle t)
	{
		vertices = new int[3];
		normals = new int[3];
		texCoords = new int[3];
		for(int i=0;i<3;i++)
		{
			vertices[i] = t.vertices[i];
			normals[i] = t.normals[i];
			texCoords[i] = t.texCoords[i];
		}
	}

	/**
	 * Triangles are ordered lexicographically, interleaving vertex, normal and texture index at
	 * each corner; compareTo returns 0 only when all nine indices are equal, so vertex order
	 * matters.
	 */
	public int compareTo(Object o) {
		Triangle t = (Triangle)o;
		for(int i=0;i<3;i++) {
			if (vertices[i] < t.vertices[i]) return -1;
			if (vertices[i] > t.vertices[i]) return 1;
			if (normals[i] < t.normals[i]) return -1;
			if (normals[i] > t.normals[i]) return 1;
			if (texCoords[i] < t.texCoords[i]) return -1;
			if (texCoords[i] > t.texCoords[i]) return 1;
		}
		return 0;
	}
}
