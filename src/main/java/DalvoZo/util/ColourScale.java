/*
 * Builds a piecewise-linear colour map from a text chart in which each line holds a node value and
 * then red, green and blue components. Either constructor fills the chart, and mapColour then
 * interpolates between the two nodes around a value, giving the end colours outside the chart's
 * range.
 */
package DalvoZo.util;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

public class ColourScale {
    
    /**
     * colours and nodes are parallel lists, so colours entry k is the colour at nodes entry k.
     */
    ArrayList<Color> colours=new ArrayList<Color>();
    ArrayList<Float> nodes=new ArrayList<Float>();
    
    public ColourScale(File f) throws FileNotFoundException{
        loadColourChart(f);
    }
    
    public ColourScale(URL url) throws IOException {
        loadColourChart(url);
    }
    
    public void loadColourChart(URL url) throws IOException {
        InputStream is=url.openStream();
        BufferedInputStream br=new BufferedInputStream(is);
        Scanner sc=new Scanner(br);
        
        try{
            loadColourChart(sc);
        }finally{
            sc.close();
        }
    }
    
    public void loadColourChart(File f) throws FileNotFoundException {
        FileReader fr=new FileReader(f);
        BufferedReader br=new BufferedReader(fr);
        Scanner sc=new Scanner(br);

        try{
            loadColourChart(sc);
        }finally{
            sc.close();
        }
    }
    /**
     * Both lists are replaced before parsing. A blank or short line makes nextFloat or nextInt
     * throw, and a component outside 0 to 255 makes the Color constructor throw.
     */
    public void loadColourChart(Scanner sc) throws FileNotFoundException {
        
        colours=new ArrayList<Color>();
        nodes=new ArrayList<Float>();
        
        // Each line: node value followed by the red, green and blue components
        while(sc.hasNextLine()){
            String line=sc.nextLine();
            
            Scanner sc2=new Scanner(line);
            float v=sc2.nextFloat();
            int r=sc2.nextInt(),g=sc2.nextInt(),b=sc2.nextInt();
            
            nodes.add(v);
            colours.add(new Color(r,g,b));
        }
        
    }
    
    
    public Color mapColour(float val){
        
        // On an empty chart, nodes.get(0) throws IndexOutOfBoundsException.
        if(val<nodes.get(0)){
            return colours.get(0);
        }
        
        int i;
        // Stops at the first node not below val, so i is that node's index.
        for(i=0;i<nodes.size();i++){
            if(val>nodes.get(i)){
                
            }else{
                break;
            }
        }
        
        if(i==nodes.size()){
            return colours.get(i-1);
        }
        
        // Reached only when val equals the first node exactly.
        if(i==0){
            return colours.get(0);
        }
        
        // Linear interpolation between the two surrounding nodes
        Color lower=colours.get(i-1),upper=colours.get(i);
        float v1=nodes.get(i-1),v2=nodes.get(i);

        // Here val > nodes[i-1] and val <= nodes[i], so v2 > v1 and s lies in (0,1]. For example,
        // nodes 0 and 10 with colours (0,0,0) and (200,100,0) and val 2.5 give s=0.25 and t=0.75,
        // hence (50,25,0), with each product truncated by the int cast.
        float s=(val-v1)/(v2-v1),t=1-s;
        
        Color c=new Color(  (int) (lower.getRed() * t+upper.getRed()*s),
                            (int) (lower.getGreen()*t+upper.getGreen()*s),
                            (int) (lower.getBlue()*t+upper.getBlue()*s));
        
        return c;
        
    }
}
