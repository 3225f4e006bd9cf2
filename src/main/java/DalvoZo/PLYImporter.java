/*
 * Reads a PLY mesh file in ascii, little-endian or big-endian binary form and builds an
 * ObjectGeometry with vertices, fan-triangulated faces, texture coordinates, normals and a
 * rendered colour texture. importPLY parses the header with a small state machine built on the
 * state and type constants, and uses readType and getTypeSize to record each property. An ascii
 * body is first rewritten into big-endian bytes by asciiToBinary, so one binary reader serves all
 * three forms. Per-vertex colours are kept aside and passed to drawTexture once a cylindrical
 * texture mapping has been computed for the vertices. Several header errors, a missing vertex or
 * face element, and out-of-range face indices make importPLY return null.
 */
package DalvoZo;

import Facemorph.BigMat;
import Facemorph.FloatImage;

import DalvoZo.math.Triangle;
import DalvoZo.util.LEDDataInputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.Vector;

import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4d;

/**
 * Holds no fields besides the final parser-state and type-code constants, so nothing carries over
 * from one import to the next.
 */
public class PLYImporter {
    
    /**
     *
     * @param objFile the filename of the PLY file to import
     * @return the geometry that the object file represents, if the file loaded
     * correctly.
     * @throws java.io.FileNotFoundException
     * @throws IOException
     */
    public ObjectGeometry importPLY(String objFile)
            throws FileNotFoundException, IOException {
        // Control runs through the magic-word check, the header parse, the optional ascii
        // conversion, the vertex read and the face read, then assembles the geometry and computes
        // the texture mapping and rendering.
        FileInputStream fis;
        BufferedInputStream bis;
        StreamTokenizer st;
        
        //check the file is a PLY
        fis = new FileInputStream(objFile);
        try {
        bis = new BufferedInputStream(fis);
        // The tokenizer reads from the same buffered stream that the binary reader uses later, so
        // the header and the body share one position in the file.
        st = new StreamTokenizer(bis);
        // Space is already whitespace by default. parseNumbers makes the version arrive as
        // TT_NUMBER. Adding underscore to the word characters keeps keywords such as end_header
        // and binary_little_endian as single words.
        st.whitespaceChars((int) ' ', (int) ' ');
        st.parseNumbers();
        st.wordChars((int) '_', (int) '_');
        st.nextToken();
        if (st.ttype != StreamTokenizer.TT_WORD) {
            return null;
        }
        // Anything other than the word ply as the first token, including a number or end of file,
        // makes the importer return null rather than throw.
        if (!st.sval.equals("ply")) {
            return null;
        }
        
        //actually read the file
        boolean inHeader = true;
        // format stays -1 for an unknown format word. Such a file still parses its header, but the
        // vertex loop runs only for formats 2 and 3, so vertices stay empty and any face index
        // then fails the range check.
        int format = -1;
        int noVertices = -1;
        int noFaces = -1;
        // state decides which keywords are looked for next: baseState before any element,
        // vertexDescState after element vertex, faceDescState after element face, and
        // otherDescState after any element that follows the face one.
        int state = baseState;
        // Vertex and face scalar properties are kept as parallel vectors of type code, byte offset
        // and name, in header order, which is also the order their values are read from the body.
        Vector<Integer> vertexTypes = new Vector<Integer>();
        Vector<Integer> faceTypes = new Vector<Integer>();
        Vector<Integer> vertexOffsets = new Vector<Integer>();
        Vector<String> vertexNames = new Vector<String>();
        int cumulativeOffset = 0;
        Vector<Integer> faceOffsets = new Vector<Integer>();
        Vector<String> faceNames = new Vector<String>();
        int cumulativeFaceOffset = 0;
        // The count and index types stay invalidType if no list property is declared. Each face
        // then matches no case in the count switch, its length is 0, and no indices or face
        // properties are read.
        int triangleCountType = invalidType;
        int indexType = invalidType;
        // Each pass consumes one keyword token plus its arguments. A number where a keyword is
        // expected ends the import with null.
        while (inHeader) {
            st.nextToken();
            if (st.ttype != StreamTokenizer.TT_WORD) {
                return null;
            }
            
            if (state == baseState) {
                //first keyword
                if (st.sval.equals("format")) {
                    st.nextToken();
                    if (st.ttype != StreamTokenizer.TT_WORD) {
                        return null;
                    }
                    // 1 = ascii, 2 = binary little endian, 3 = binary big endian
                    if (st.sval.equals("ascii")) {
                        format = 1;
                    } else if (st.sval.equals("binary_little_endian")) {
                        format = 2;
                    } else if (st.sval.equals("binary_big_endian")) {
                        format = 3;
                    }
                    st.nextToken();
                    if (st.ttype != StreamTokenizer.TT_NUMBER) {
                        return null;
                    }
                    // Only version 1.0 is accepted, so a header line format ascii 2.0 returns
                    // null.
                    if (st.nval != 1.0) {
                        return null;
                    }
                } else if (st.sval.equals("element")) {
                    st.nextToken();
                    if (st.ttype != StreamTokenizer.TT_WORD) {
                        return null;
                    }
                    // Element names other than vertex and face are ignored in baseState, so their
                    // property lines are passed over word by word without being recorded.
                    if (st.sval.equals("vertex")) {
                        st.nextToken();
                        if (st.ttype != StreamTokenizer.TT_NUMBER) {
                            return null;
                        }
                        // The count is cast from the tokenizer's double. A later element vertex
                        // line replaces it.
                        noVertices = (int) st.nval;
                        cumulativeOffset = 0;
                        state = vertexDescState;
                    } else if (st.sval.equals("face")) {
                        st.nextToken();
                        if (st.ttype != StreamTokenizer.TT_NUMBER) {
                            return null;
                        }
                        noFaces = (int) st.nval;
                        cumulativeOffset = 0;
                        state = faceDescState;
                    }
                } else if (st.sval.equals("comment")) {
                    // StreamTokenizer does not report line ends here, so a comment is skipped by
                    // reading tokens until the line number changes. pushBack hands that first
                    // token of the next line back to the main loop.
                    int lineNo = st.lineno();
                    while (st.lineno() == lineNo && st.ttype != StreamTokenizer.TT_EOF) {
                        st.nextToken();
                    }
                    st.pushBack();
                }
            } else if (state == vertexDescState) {
                // In vertexDescState, any word other than property, element or end_header matches
                // no branch and is ignored.
                if (st.sval.equals("property")) {
                    st.nextToken();
                    int type = readType(st);
                    // List properties are refused inside the vertex element, so every vertex row
                    // has the fixed layout that the offsets describe.
                    if ((type == invalidType) || (type == listType)) {
                        return null;
                    }
                    st.nextToken();
                    if (st.ttype != StreamTokenizer.TT_WORD) {
                        return null;
                    }
                    vertexTypes.add(type);
                    // Offsets accumulate through the element: properties float x, float y, uchar
                    // red get offsets 0, 4 and 8, with sizes from getTypeSize.
                    vertexOffsets.add(cumulativeOffset);
                    cumulativeOffset += getTypeSize(type);
                    vertexNames.add(st.sval);
                    
                } else if (st.sval.equals("element")) {
                    st.nextToken();
                    if (st.ttype != StreamTokenizer.TT_WORD) {
                        return null;
                    }
                    if (st.sval.equals("vertex")) {
                        st.nextToken();
                        if (st.ttype != StreamTokenizer.TT_NUMBER) {
                            return null;
                        }
                        noVertices = (int) st.nval;
                        cumulativeOffset = 0;
                        state = vertexDescState;
                    } else if (st.sval.equals("face")) {
                        st.nextToken();
                        if (st.ttype != StreamTokenizer.TT_NUMBER) {
                            return null;
                        }
                        noFaces = (int) st.nval;
                        cumulativeOffset = 0;
                        state = faceDescState;
                    }
                } else if (st.sval.equals("end_header")) {
                    inHeader = false;
                }
            } else if (state == faceDescState) {
                // The word is tested before anything else, and the type computed here is
                // overwritten by the property branch.
                int type = readType(st);
                if (st.sval.equals("end_header")) {
                    inHeader = false;
                } else if (st.sval.equals("element")) {
                    // After the face element, a further element's name and count are skipped and
                    // otherDescState then waits only for end_header. Later elements' properties
                    // are not recorded and their data are never read.
                    st.nextToken();
                    st.nextToken();
                    state = otherDescState;
                } else if (st.sval.equals("property")) {
                    st.nextToken();
                    type = readType(st);
                    // For property list uchar int vertex_indices, the count type becomes ucharType
                    // and the index type intType. The trailing name token is left for the next
                    // pass, where it matches no keyword and is ignored.
                    if (type == listType) {
                        st.nextToken();
                        triangleCountType = readType(st);
                        st.nextToken();
                        indexType = readType(st);
                    } else if (type == invalidType) {
                        return null;
                    } else {
                        st.nextToken();
                        if (st.ttype != StreamTokenizer.TT_WORD) {
                            return null;
                        }
                        // Scalar face properties are recorded so their bytes can be stepped over
                        // after each face's indices.
                        faceTypes.add(type);
                        faceOffsets.add(cumulativeFaceOffset);
                        cumulativeFaceOffset += getTypeSize(type);
                        faceNames.add(st.sval);
                    }
                }
            } else if (state == otherDescState) {
                if (st.sval.equals("end_header")) {
                    inHeader = false;
                }
            }
        }
        
        // Big-endian uses the plain DataInputStream, which reads big-endian; format 2 switches to
        // the little-endian reader. The tokenizer has already buffered ahead in bis, so the binary
        // body may not start exactly after end_header.
        DataInput in;
        in = new DataInputStream(bis);
        // A format of -1 from an unknown format word also falls to the big-endian reader.
        if (format == 2) {
            in = new LEDDataInputStream(bis);
        }
        // An ascii body is rewritten in the big-endian binary form of the header's types and then
        // read as format 3.
        if (format == 1) {
            // resetSyntax drops number parsing, so each whitespace-separated body value arrives as
            // a word token whose text asciiToBinary parses. This keeps exponent forms such as 1e-3
            // whole, which the tokenizer's own number parsing would split.
            st.resetSyntax();
            st.wordChars(33, 255);
            st.whitespaceChars(0, 32);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(body);
            // Values are converted in the order the binary readers below consume them: every
            // vertex property row by row, then for each face the count, that many indices and the
            // scalar face properties.
            for (int i = 0; i < noVertices; i++) {
                for (int type : vertexTypes) {
                    asciiToBinary(st, out, type);
                }
            }
            for (int i = 0; i < noFaces; i++) {
                int length = (int) asciiToBinary(st, out, triangleCountType);
                for (int j = 0; j < length; j++) {
                    asciiToBinary(st, out, indexType);
                }
                for (int type : faceTypes) {
                    asciiToBinary(st, out, type);
                }
            }
            in = new DataInputStream(new ByteArrayInputStream(body.toByteArray()));
            // Setting format to 3 sends the rewritten bytes through the binary vertex loop below.
            format = 3;
        }
        
        // Without an element vertex line the count stays -1 and the import returns null. The check
        // comes after the ascii conversion, whose vertex loop runs zero times for a negative
        // count.
        if (noVertices < 0) {
            return null;
        }
        Vector<Point3f> vertices = new Vector<Point3f>();
        Vector<Color3f> colours = new Vector<Color3f>();
        Vector<TexCoord2f> texCoords = new Vector<TexCoord2f>();
        
        // Each offset holds the column of the named property within a vertex row, or -1 if it is
        // absent. -1 never matches a column index, so a missing coordinate or colour channel keeps
        // its default of 0.
        int xoff = -1;
        int yoff = -1;
        int zoff = -1;
        int roff = -1;
        int goff = -1;
        int boff = -1;
        for (int i = 0; i < vertexNames.size(); i++) {
            String name = vertexNames.get(i);
            if (name.equals("x")) {
                xoff = i;
            } else if (name.equals("y")) {
                yoff = i;
            } else if (name.equals("z")) {
                zoff = i;
            } else if (name.equals("red")) {
                roff = i;
            } else if (name.equals("green")) {
                goff = i;
            } else if (name.equals("blue")) {
                boff = i;
            }
        }
        
        // These temporaries carry each value from the read switch to the conversion switch after
        // it, so both switches must use the same variable for a given type. ucharType goes through
        // tempInt in the vertex loop but through tempChar in the face loops.
        int tempInt = 0;
        short tempShort = 0;
        double tempDouble = 0;
        float tempFloat = 0;
        char tempChar = 0;
        byte tempByte = 0;
        
        // only the binary formats are read
        if ((format == 2) || (format == 3)) {
            for (int i = 0; i < noVertices; i++) {
                Point3f point = new Point3f();
                Color3f colour = new Color3f();
                // Every declared property is read in header order, including the unused ones, so
                // the stream stays aligned with the next row.
                for (int j = 0; j < vertexNames.size(); j++) {
                    //read the data
                    switch (vertexTypes.get(j)) {
                        case charType:
                            tempByte = in.readByte();
                            break;
                        case ucharType:
                            tempInt = in.readUnsignedByte();
                            break;
                        case shortType:
                            tempShort = in.readShort();
                            break;
                        case ushortType:
                            tempShort = (short) in.readUnsignedShort();
                            break;
                        case intType:
                            tempInt = in.readInt();
                            break;
                        case uintType:
                            tempInt = in.readInt();
                            break;
                        case floatType:
                            tempFloat = in.readFloat();
                            break;
                        case doubleType:
                            tempDouble = in.readDouble();
                            break;
                        default:
                            break;
                    }
                    //use it as required
                    if (j == xoff || j == yoff || j == zoff) { // is a point value
                        float tempValue = 0.0f;
                        
                        switch (vertexTypes.get(j)) {
                            case charType:
                                tempValue = tempByte;
                                break;
                            case ucharType:
                                tempValue = tempInt;
                                break;
                            case shortType:
                                tempValue = tempShort;
                                break;
                            case ushortType:
                                tempValue = tempShort;
                                break;
                            case intType:
                                tempValue = tempInt;
                                break;
                            case uintType:
                                tempValue = tempInt;
                                break;
                            case floatType:
                                tempValue = tempFloat;
                                break;
                            case doubleType:
                                tempValue = (float) tempDouble;
                                break;
                            default:
                                break;
                        }
                        
                        if (j == xoff) {
                            point.x = tempValue;
                        } else if (j == yoff) {
                            point.y = tempValue;
                        } else if (j == zoff) {
                            point.z = tempValue;
                        }
                    }
                    // Colours are kept in the 0..255 range: a float colour in 0..1 is scaled up
                    // to it, while uchar colours keep their 0..255 range.
                    if (j == roff || j == goff || j == boff) { // is a colour value
                        int tempValue = 0;
                        
                        switch (vertexTypes.get(j)) {
                            case charType:
                                tempValue = tempByte;
                                break;
                            case ucharType:
                                tempValue = tempInt;
                                break;
                            case shortType:
                                tempValue = tempShort;
                                break;
                            case ushortType:
                                tempValue = tempShort;
                                break;
                            case intType:
                                tempValue = tempInt;
                                break;
                            case uintType:
                                tempValue = tempInt;
                                break;
                            case floatType:
                                // Float and double colours are multiplied by 255 and truncated, so
                                // a float 0.5 becomes 127.
                                tempValue = (int) (tempFloat * 255);
                                break;
                            case doubleType:
                                tempValue = (int) (tempDouble * 255);
                                break;
                            default:
                                break;
                        }
                        
                        if (j == roff) {
                            colour.x = tempValue;
                        } else if (j == goff) {
                            colour.y = tempValue;
                        } else if (j == boff) {
                            colour.z = tempValue;
                        }
                    }
                }
                // Colours are indexed like vertices. drawTexture relies on this when it looks up
                // colours by a triangle's vertex indices.
                vertices.add(point);
                colours.add(colour);
                
                // set up default texture co-ordinates
                texCoords.add(new TexCoord2f());
            }
        }
        
        // A missing element face returns null even though the vertices have already been read.
        if (noFaces < 0) {
            return null;
        }
        Vector<Triangle> tris = new Vector<Triangle>();
        
        // Each face is a count followed by that many indices, both read with the types from the
        // list property.
        for (int i = 0; i < noFaces; i++) {
            int triangleLength = 0;
            switch (triangleCountType) {
                case charType:
                    tempByte = in.readByte();
                    break;
                case ucharType:
                    tempChar = (char) in.readUnsignedByte();
                    break;
                case shortType:
                    tempShort = in.readShort();
                    break;
                case ushortType:
                    tempShort = (short) in.readUnsignedShort();
                    break;
                case intType:
                    tempInt = in.readInt();
                    break;
                case uintType:
                    tempInt = in.readInt();
                    break;
                case floatType:
                    tempFloat = in.readFloat();
                    break;
                case doubleType:
                    tempDouble = in.readDouble();
                    break;
            }
            // A count read as an unsigned byte arrives in tempChar, so 255 gives a length of 255
            // rather than -1.
            switch (triangleCountType) {
                case charType:
                    triangleLength = tempByte;
                    break;
                case ucharType:
                    triangleLength = tempChar;
                    break;
                case shortType:
                    triangleLength = tempShort;
                    break;
                case ushortType:
                    triangleLength = tempShort;
                    break;
                case intType:
                    triangleLength = tempInt;
                    break;
                case uintType:
                    triangleLength = tempInt;
                    break;
                case floatType:
                    triangleLength = (int) tempFloat;
                    break;
                case doubleType:
                    triangleLength = (int) tempDouble;
                    break;
            }
            // first holds the fan's pivot vertex and second the last vertex added. second advances
            // after each triangle, so consecutive triangles share an edge.
            int first = -1;
            int second = -1;
            for (int j = 0; j < triangleLength; j++) {
                int triangleIndex = 0;
                //read the data
                switch (indexType) {
                    case charType:
                        tempByte = in.readByte();
                        break;
                    case ucharType:
                        tempChar = (char) in.readUnsignedByte();
                        break;
                    case shortType:
                        tempShort = in.readShort();
                        break;
                    case ushortType:
                        tempShort = (short) in.readUnsignedShort();
                        break;
                    case intType:
                        tempInt = in.readInt();
                        break;
                    case uintType:
                        tempInt = in.readInt();
                        break;
                    case floatType:
                        tempFloat = in.readFloat();
                        break;
                    case doubleType:
                        tempDouble = in.readDouble();
                        break;
                }
                //use it as required
                switch (indexType) {
                    case charType:
                        triangleIndex = tempByte;
                        break;
                    case ucharType:
                        triangleIndex = tempChar;
                        break;
                    case shortType:
                        triangleIndex = tempShort;
                        break;
                    case ushortType:
                        // The mask undoes the sign of the short: an index of 40000 is held as
                        // -25536 and comes back as 40000.
                        triangleIndex = tempShort & 0xFFFF;
                        break;
                    case intType:
                        triangleIndex = tempInt;
                        break;
                    case uintType:
                        triangleIndex = tempInt;
                        break;
                    case floatType:
                        triangleIndex = (int) tempFloat;
                        break;
                    case doubleType:
                        triangleIndex = (int) tempDouble;
                        break;
                }
                // Any index outside the vertices already read rejects the whole file.
                if (triangleIndex < 0 || triangleIndex >= vertices.size()) {
                    // Returning here abandons any triangles already built. The file stream is
                    // still closed by the finally block.
                    return null;
                }
                // Faces are fanned from their first vertex: a face with indices a, b, c, d gives
                // triangles (a, b, c) and (a, c, d).
                if (j == 0) {
                    first = triangleIndex;
                } else if (j == 1) {
                    second = triangleIndex;
                } else if (j > 1) {
                    Triangle newTri = new Triangle();
                    newTri.vertices[0] = first;
                    newTri.vertices[1] = second;
                    newTri.vertices[2] = triangleIndex;
                    // Texture coordinate indices equal the vertex indices because exactly one
                    // texture coordinate is made per vertex below.
                    newTri.texCoords[0] = first;
                    newTri.texCoords[1] = second;
                    newTri.texCoords[2] = triangleIndex;
                    tris.add(newTri);
                    second = triangleIndex;
                    // The scalar face properties are read once per face, after its last index;
                    // they are read only to advance the stream.
                    for (int k = 0; j == triangleLength - 1 && k < faceNames.size(); k++) {
                        switch (faceTypes.get(k)) {
                            case charType:
                                tempByte = in.readByte();
                                break;
                            case ucharType:
                                tempInt = in.readUnsignedByte();
                                break;
                            case shortType:
                                tempShort = in.readShort();
                                break;
                            case ushortType:
                                tempShort = (short) in.readUnsignedShort();
                                break;
                            case intType:
                                tempInt = in.readInt();
                                break;
                            case uintType:
                                tempInt = in.readInt();
                                break;
                            case floatType:
                                tempFloat = in.readFloat();
                                break;
                            case doubleType:
                                tempDouble = in.readDouble();
                                break;
                        }
                        // we don't have a place to put face values, so
                        // we're just going to ignore them.
                    }
                }
            }
        }
        
        // The geometry receives its vertices and triangles before getCentre and getMaxRadius are
        // called on it, and its texture coordinates only after the mapping below.
        ObjectGeometry obj = new ObjectGeometry();
        obj.setVertices(vertices);
        obj.setTriangles(tris);
        
        Matrix4d MA = new Matrix4d();
        Vector4d Z = new Vector4d();
        Point3f centre = obj.getCentre();
        float maxR = obj.getMaxRadius(centre);

        double startAng = 0.0;
        double maxAng = Math.PI * 2;
        
        // compute the eigenvector corresponding to the largest eigenvalue
        Point3f average = new Point3f(0, 0, 0);
        for (int i = 0; i < vertices.size(); i++) {
            average.add(vertices.elementAt(i));
        }
        average.scale(1.0f / vertices.size());
        BigMat covar = new BigMat(3, 3);
        float[] ave = new float[3];
        average.get(ave);
        // Each vertex adds the outer product of its offset from the mean. An offset of (1, 0, 2)
        // adds 1 to entry (0, 0), 2 to entries (0, 2) and (2, 0), and 4 to entry (2, 2).
        for (int i = 0; i < vertices.size(); i++) {
            float[] p = new float[3];
            
            vertices.elementAt(i).get(p);
            for (int j = 0; j < 3; j++) {
                for (int k = 0; k < 3; k++) {
                    covar.put(j, k, covar.get(j, k) + (p[j] - ave[j]) * (p[k] - ave[k]));
                }
            }
        }
        for (int j = 0; j < 3; j++) {
            for (int k = 0; k < 3; k++) {
                // Dividing by n - 1 rather than n gives the sample covariance.
                covar.put(j, k, covar.get(j, k) / (vertices.size() - 1));
            }
        }
        
        int[] nrot = {0};
        BigMat eigenVector = new BigMat(3, 3);
        double[] d2 = new double[3];
        covar.jacobi(d2, eigenVector, nrot);
        
        int[] index = new int[3];
        for (int i = 0; i < 3; i++) {
            index[i] = i;
        }
        // Two bubble passes over three entries sort index so that d2[index[0]] is the largest
        // value. For d2 = {1, 3, 2}, index ends as {1, 2, 0}.
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                if (d2[index[j]] < d2[index[j + 1]]) {
                    int temp = index[j];
                    index[j] = index[j + 1];
                    index[j + 1] = temp;
                }
            }
        }
        
        // The mapping uses fixed axes: yvec is the x axis, V the y axis and U the z axis, so the
        // angle below is measured around z.
        Vector3f yvec = new Vector3f(1, 0, 0);
        yvec.normalize();
        Vector3f V = new Vector3f(0, 1, 0);
        Vector3f U = new Vector3f(0, 0, 1);
        V.normalize();
        U.normalize();
        // Moving the centre back by half the maximum radius along z adds maxR / 2 to every height
        // offset. With maxR = 0.2, each z offset grows by 0.1.
        centre.sub(new Vector3f(0, 0, maxR / 2));
        texCoords.clear();
        int w = 1;
        int h = 1;
        for (int i = 0; i < vertices.size(); i++) {
            Point3f p = vertices.elementAt(i);
            Vector3f pV = new Vector3f(p);
            pV.sub(centre);
            // X is the height along z. theta is the point's angle around the z axis, taken by
            // atan2 from its x and y offsets and lying in -pi to pi.
            float X = pV.dot(U);
            float Y = pV.dot(V);
            double py = pV.dot(yvec);
            double theta = Math.atan2(py, Y);
            // Heights are scaled by 3, offset by 0.2 and clamped to 0..1. A z offset of 0.1 gives
            // 0.5, while 0.3 would give 1.1 and is clamped to 1.
            X = X * 3 + 0.2f;
            if (X < 0) {
                X = 0;
            }
            if (X >= 1) {
                X = 1;
            }
            
            TexCoord2f point = new TexCoord2f(X, (float) (theta));
            // A dot is printed once per 10000 vertices as progress output.
            if (i % 10000 == 0) {
                System.out.print(".");
            }
            
            texCoords.add(point);
        }
        // The smallest and largest angles are found so that the angles can be stretched to 0..1.
        double min, max;
        min = Double.MAX_VALUE;
        max = -Double.MAX_VALUE;
        for (int i = 0; i < vertices.size(); i++) {
            TexCoord2f p = texCoords.get(i);
            if (p.y > max) {
                max = p.y;
            }
            if (p.y < min) {
                min = p.y;
            }
        }
        
        double range = max - min;
        for (int i = 0; i < vertices.size(); i++) {
            TexCoord2f p = texCoords.get(i);
            
            // After normalising to 0..1, the angle is reversed and its seam moved half a turn. 0.2
            // becomes 0.3, 0.7 becomes 0.8, 0.5 becomes 1.0, and both 0 and 1 become 0.5.
            p.y -= min;
            p.y /= range;
            if (p.y < 0.5) {
                p.y = 0.5f - p.y;
            } else {
                p.y = 1.0f - (p.y - 0.5f);
            }
            if (p.x < 0.0f) {
                p.x = 0.0f;
            } else if (p.x > 1.0) {
                p.x = 1.0f;
            }
            if (p.y < 0.0f) {
                p.y = 0.0f;
            } else if (p.y > 1.0) {
                p.y = 1.0f;
            }
            float temp;
            
            // Swapping puts the angle in x, the horizontal texture axis, and the height in y.
            temp = p.x;
            p.x = p.y;
            p.y = temp;
        }
        
        obj.setTexCoords(texCoords);
        
        System.out.println();
        System.out.println("computing Half Edges.");
        
        System.out.println("Clearing garbage.");
        // Runtime.gc only requests a collection before normals and the texture are built.
        Runtime.getRuntime().gc();
        
        System.out.println("Calculating normals.");
        obj.calculateNormals();
        
        System.out.println("Rendering Texture");
        // The texture is rendered at a fixed 1024 by 1024 from the colours read with the vertices
        // and the texture coordinates just computed.
        obj.setTexture(drawTexture(vertices, colours, texCoords, tris, 1024, 1024));
        
        return obj;
        } finally {
            fis.close();
        }
    }
    
    /**
     * Maps the tokenizer's current word, not the next one, to a type code, so callers advance the
     * tokenizer first. A non-word token or an unknown name such as float32 gives invalidType, and
     * list gives listType.
     */
    private int readType(StreamTokenizer stream) {
        if (stream.ttype != StreamTokenizer.TT_WORD) {
            return invalidType;
        }
        if (stream.sval.equals("char")) {
            return charType;
        } else if (stream.sval.equals("uchar")) {
            return ucharType;
        } else if (stream.sval.equals("short")) {
            return shortType;
        } else if (stream.sval.equals("ushort")) {
            return ushortType;
        } else if (stream.sval.equals("int")) {
            return intType;
        } else if (stream.sval.equals("uint")) {
            return uintType;
        } else if (stream.sval.equals("float")) {
            return floatType;
        } else if (stream.sval.equals("double")) {
            return doubleType;
        } else if (stream.sval.equals("list")) {
            return listType;
        }
        return invalidType;
    }
    
    /**
     * Reads the next number of an ascii body and writes it as the given type would be stored in a
     * big-endian binary body.
     *
     * @return the number read
     */
    private double asciiToBinary(StreamTokenizer st, DataOutputStream out, int type)
            throws IOException {
        // Depends on the tokenizer having been reset so that every value is a word token. A word
        // that is not a number makes Double.parseDouble throw NumberFormatException.
        st.nextToken();
        double value = Double.parseDouble(st.sval);
        switch (type) {
            case charType:
            case ucharType:
                // writeByte and writeShort keep only the low 8 or 16 bits, so 255 is written as
                // the byte 0xFF whether char or uchar is declared.
                out.writeByte((int) value);
                break;
            case shortType:
            case ushortType:
                out.writeShort((int) value);
                break;
            case intType:
            case uintType:
                // Going through long keeps the low 32 bits of a uint above the int range.
                // 4294967295 becomes -1, the same bits a binary file stores, where a direct int
                // cast would clamp to Integer.MAX_VALUE.
                out.writeInt((int) (long) value);
                break;
            case floatType:
                out.writeFloat((float) value);
                break;
            case doubleType:
                out.writeDouble(value);
                break;
        }
        // The full double is returned so that the caller can use a face count as a loop bound.
        return value;
    }

    /**
     * Byte size of one stored value of the type. listType and invalidType match no case and give
     * 0.
     */
    private int getTypeSize(int type) {
        switch (type) {
            case charType:
                return 1;
            case ucharType:
                return 1;
            case shortType:
                return 2;
            case ushortType:
                return 2;
            case intType:
                return 4;
            case uintType:
                return 4;
            case floatType:
                return 4;
            case doubleType:
                return 8;
        }
        return 0;
    }
    
    /**
     * Renders the per-vertex colours into red, green and blue texture planes.
     *
     * @param width width of the texture in pixels
     * @param height height of the texture in pixels
     */
    protected FloatImage[] drawTexture(Vector<Point3f> vertices,
            Vector<Color3f> colours, Vector<TexCoord2f> texCoords,
            Vector<Triangle> tris, int width, int height) {
        // Makes three planes of the given size, one per colour channel, and draws each triangle
        // into all three with its corner colours.
        int v;
        FloatImage[] ret;
        ret = new FloatImage[3];
        for (int i = 0; i < 3; i++) {
            ret[i] = new FloatImage(width, height);
        }
        java.awt.geom.Point2D.Float[] points = new java.awt.geom.Point2D.Float[4];
        float[] rvals = new float[4];
        float[] gvals = new float[4];
        float[] bvals = new float[4];
        // Decrementing maps texture coordinate 1.0 onto the last pixel, so with 1024 pixels u = 1
        // lands on column 1023.
        width--;
        height--;
        for (Triangle tri : tris) {
            // draw the triangle
            Color3f c;
            TexCoord2f tc;
            for (v = 0; v < 3; v++) {
                tc = texCoords.get(tri.texCoords[v]);
                // v is flipped so that texture v = 1 is pixel row 0. tc = (0.5, 0.25) gives
                // (511.5, 767.25), and the corner pixel is set at (511, 767) after truncation.
                points[v] = new java.awt.geom.Point2D.Float(tc.x * width, (1.0f - tc.y) * height);
                c = colours.get(tri.vertices[v]);
                rvals[v] = c.x;
                gvals[v] = c.y;
                bvals[v] = c.z;
                ret[0].set_nocheck((int) points[v].x, (int) points[v].y, c.x);
                ret[1].set_nocheck((int) points[v].x, (int) points[v].y, c.y);
                ret[2].set_nocheck((int) points[v].x, (int) points[v].y, c.z);
            }
            // The corner arrays are reused across triangles. Repeating the first corner as the
            // fourth entry closes the outline passed to fillPolygon.
            points[3] = points[0];
            rvals[3] = rvals[0];
            gvals[3] = gvals[0];
            bvals[3] = bvals[0];
            ret[0].fillPolygon(points, rvals);
            ret[1].fillPolygon(points, gvals);
            ret[2].fillPolygon(points, bvals);
        }
        return ret;
    }
    
    /**
     * Reverses the four bytes of an int, so 0x11223344 becomes 0x44332211. The unsigned shift
     * keeps the top byte from spreading sign bits into the result.
     */
    protected int swab(int v) {
        return (v >>> 24) | (v << 24) | ((v << 8) & 0x00FF0000) | ((v >> 8) & 0x0000FF00);
    }

    /**
     * Unchecked exception that carries only a message.
     */
    protected class HissyFit extends RuntimeException {
        
        public HissyFit(String text) {
            super(text);
        }
    }
    
    // header parser states
    private final int vertexDescState = 1;
    /**
     * Parser state codes compared against state in importPLY's header loop; only their
     * distinctness matters.
     */
    private final int faceDescState = 2;
    private final int baseState = 0;
    private final int otherDescState = 3;
    
    // values used for data types
    private final int invalidType = -1;
    /**
     * Type codes returned by readType and used as switch labels in every read and conversion;
     * getTypeSize gives their byte sizes.
     */
    private final int charType = 0;
    private final int ucharType = 1;
    private final int shortType = 2;
    private final int ushortType = 3;
    private final int intType = 4;
    private final int uintType = 5;
    private final int floatType = 6;
    private final int doubleType = 7;
    /**
     * listType marks a list property and has no byte size of its own.
     */
    private final int listType = 8;
}
