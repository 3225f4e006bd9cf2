package DalvoZo.fitter;

import Facemorph.CSVFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

/**
 * Class to implement the Genetic Algorithm for optimisation
 */
public abstract class GA {
    /**
     * Every individual scored during one optimiseGA call. Children are checked against it so no
     * point is evaluated twice, and it is written to GA.csv at the end.
     */
    public ArrayList<Tuple> memo = new ArrayList();
    int kNN = 15;
    public boolean reportTime = false;
    
    /**
     * Which parameters are optimised by the Genetic Algorithm
     */
    public boolean[] selected;
    /**
     * The Genetic Algorithm class. This must be overriden to handle the fitness function
     */
    public GA(boolean[] selected) {
        this.selected = selected;
    }
    /**
     * The virtual function to calculate the fitness function
     * @param params the parvector with values between 0 and 1
     * @return the fitness value
     */
    public abstract double func(double[] params);
    /**
     * Callback to execute something at each iteration
     * @param params the parvector for the fittest individual of the current population
     */
    public abstract void onIteration(double[] params);
    /**
     * The breed function takes two parents and returns a new child for the next iteration
     * @param mum a parvector for mum
     * @param dad a parvector for dad
     * @param mutationRate the chasne of a random mutation, between 0 and 1
     * @return a parvector for the child
     */
    double[] breed(double[] mum, double[] dad, double mutationRate) {
        // Crossover picks each selected gene from mum or dad with equal chance. Unselected genes
        // are pinned at 0.5.
        Random rand = new Random();
        double[] child = new double[mum.length];
        for (int i=0; i<mum.length; i++) {
            if (selected[i]) {
                boolean fromMum = (Math.random()>0.5);
                boolean mutate = (Math.random()<mutationRate);
                if (fromMum) {
                    child[i] = mum[i];
                } else {
                    child[i] = dad[i];
                }
                if (mutate) {
                    // A mutation draws from a Gaussian centred on the parents' midpoint, with
                    // spread at least mutationRate. When the parents agree, the spread therefore
                    // never collapses to zero.
                    double range = Math.max(Math.abs(mum[i]-dad[i]), mutationRate);
                    double mid = (mum[i]+dad[i])/2.0;
                    double r = rand.nextGaussian();
                    r *= range;
                    r += mid;
                    // Out-of-range draws are folded back. For example, 1.2 becomes -0.2 and then
                    // 0.2; -0.3 becomes 0.3.
                    while (r>1.0 || r<0.0) {
                        if (r>1.0) r = 1.0-r;
                        if (r<0.0) r = -r;
                    }
                    child[i] = r;
                }
            } else {
                child[i] = 0.5;
                // don't optimise the parameters we aren't interested in
            }
        }
        return child;
    }
    /**
     * Calculate the fitness of every individual and sort them into descending fitness order
     * @param gen the individuals to evaluate
     * @param sort whether to sort the individuals into descending fitness order
     */
    void fillGenFitness(ArrayList<Tuple> gen, boolean sort) {
        int samples = gen.size();
        
        for (int i=0; i<samples; i++) {
            double[] q = gen.get(i).params;
            double f = func(q);
            gen.get(i).fitness = f;
            
            // Evaluated tuples are appended to memo even when they are not sorted.
            this.memo.add(gen.get(i));
        }
        // Tuple.compareTo is reversed, so the fittest individual ends up at index 0.
        if (sort) Collections.sort(gen);
    }
    /**
     * Check that the sample isn't already in the list of previous iterations
     * @param list
     * @param sample
     * @return if it is unique
     */
    boolean checkUnique(ArrayList<Tuple> list, double[] sample) {
        // Two points match when every selected parameter differs by at most 0.001. Unselected
        // parameters are ignored, and an empty list always gives unique.
        boolean found = false;
        for (Tuple t : list) {
            boolean isHere = true;
            double[] r = t.params;
            for (int k=0; k<sample.length && isHere; k++) {
                if (selected[k] && Math.abs(r[k]-sample[k])>0.001) {
                    isHere = false;
                }
            }
            if (isHere) {
                found = true;
                break;
            }
        }
        
        return !found;
    }
    /**
     * Sorts by ascending kNNDistance, so the nearest neighbours come first.
     */
    private class TupleKNNCompare implements Comparator{
        public int compare(Object o1, Object o2) {
            Tuple left = (Tuple)o1;
            Tuple right = (Tuple)o2;
            if (right.kNNDistance<left.kNNDistance) return 1;
            if (right.kNNDistance>left.kNNDistance) return -1;
            else return 0;
        }
    }
    /**
     * Check with K Nearest neighbour whether the point has a fitness value higher than those in the list
     * @param list A list of all the sampled points
     * @param sample The sample to be checked against
     * @param threshhold the fitness value to threshold against
     */
    boolean kNNCheck(ArrayList<Tuple> list, double[] sample, double threshhold) {
        ArrayList<Tuple> copy = new ArrayList<Tuple>();
        for (Tuple t : list) {
            double[] temp = t.params;
            double sum = 0;
            for (int i=0; i< sample.length; i++) {
                if (this.selected[i]) {
                    sum += (temp[i]-sample[i])*(temp[i]-sample[i]);
                }
            }
            // Squared Euclidean distance over the selected parameters. It is stored on the shared
            // Tuple objects, overwriting any earlier value.
            t.kNNDistance = sum;
            copy.add(t);
        }
        Collections.sort(copy,new TupleKNNCompare());
        int k = Math.min(copy.size(), this.kNN);
        int count = 0;
        for (int i=0; i<k; i++) {
            if (copy.get(i).fitness>threshhold) count++;
        }
        // (int)r ranges over 0..k-1, so the acceptance chance is (count+1)/k, capped at 1. For
        // example, k=15 and count=0 accept 1 in 15. An empty list gives k=0 and always accepts.
        double r = Math.random()*k;
        if ((int)r<=count) return true;
        else return false;
    }
    /**
     * p is both the starting point and the output. On return it holds the best parameters found.
     */
    public void optimiseGA(double[] p, int samples, int noParents, double mutationRate, boolean keepBest, int maxIts) {
        // Stall allowance. The loop breaks on the fourth iteration that fails to improve, and the
        // counter is not reset by improvements.
        int count = 3;
        ArrayList<Tuple> generation = new ArrayList<Tuple>();
       
        this.memo = new ArrayList<Tuple>();
        if (keepBest)
            generation.add(new Tuple(p));
        else {
            // A mutation rate of 1.0 mutates every selected gene, scattering the seed around p.
            generation.add(new Tuple(breed(p, p, 1.0)));
        }
        
        // i only advances on a unique sample. With no selected parameters and samples above 1,
        // every candidate matches the seed and this loop does not end.
        for (int i=0; i<samples-1; ) {
            double[] temp = new double[p.length];
            for (int j=0; j<p.length; j++) {
                if (this.selected[j]) {
                    temp[j] = Math.random();
                } else {
                    temp[j] = 0.5;
                }
            }
            if (checkUnique(generation, temp)) {
                generation.add(new Tuple(temp));
                i++;
            }
        }
        double currentBest = 0;
        for (int i=0; i<maxIts; i++) {
            long starttime = System.currentTimeMillis();
            fillGenFitness(generation,true);
            if (reportTime)
                System.out.println("Time for "+generation.size()+" fits : "+(System.currentTimeMillis()-starttime)+", average time per test :"+((double)(System.currentTimeMillis()-starttime)/(double)generation.size()));
            ArrayList<Tuple> nextGeneration = new ArrayList<Tuple>();
            
            int best=0;
            double maxFit = (generation.get(0).fitness);
            double minFit = (generation.get(generation.size()-1).fitness);
                 
            onIteration(generation.get(0).params);
            
            if (keepBest)
                nextGeneration.add(generation.get(0));
            // currentBest starts at 0, so a best fitness of 0.001 or less never counts as an
            // improvement.
            if (currentBest+0.001<maxFit) 
                currentBest = maxFit;          
            else if (count--<=0) break;
            starttime = System.currentTimeMillis();
            double threshold = maxFit-this.mad(this.memo);
            // Bounds the breeding attempts, so the next generation can hold fewer than samples
            // when unique children are scarce.
            int maxTries = samples*3;
            int tries = 0;
            // Only the top noParents of the sorted generation breed. mum and dad may be the same
            // individual.
            int parents = Math.min(noParents, generation.size());
            while (nextGeneration.size()<samples && (tries++)<=maxTries) {
                int mum = (int)(Math.random()*parents);
                int dad = (int)(Math.random()*parents);
                double[] temp = breed(generation.get(mum).params, generation.get(dad).params, mutationRate);
                if (checkUnique(this.memo, temp)) {
                    nextGeneration.add(new Tuple(temp));
                }
            }
            if (reportTime)
                System.out.println("Time for "+tries+" kNN tests : "+(System.currentTimeMillis()-starttime)+", average time per test :"+((double)(System.currentTimeMillis()-starttime)/(double)tries));
            generation = nextGeneration;
        }
        int best=0;
        fillGenFitness(generation,true);
        for (int i=1; i<this.memo.size(); i++) {
            if (this.memo.get(i).fitness>this.memo.get(best).fitness) best = i;
        }
        double maxFit = (this.memo.get(best).fitness);
        double[] q = (this.memo.get(best).params);
        System.arraycopy(q, 0, p, 0, p.length);
        
        double[][] d = new double[this.memo.size()][this.memo.get(0).params.length+1];
        for (int i=0; i<d.length; i++) {
            for (int j=0; j<this.memo.get(0).params.length; j++) {
                d[i][j] = this.memo.get(i).params[j];
            }
            // CSV rows hold the parameters followed by the fitness in the last column.
            d[i][d[0].length-1] = this.memo.get(i).fitness;
        }
        CSVFile csv = new CSVFile(d);
        try {
            csv.write(new File("GA.csv") ,",",false,false);
        }catch (IOException ex) {ex.printStackTrace();}
        
    }
    /**
     * Stores the array passed in, so later writes to that array show through params.
     */
    private class Tuple implements Comparable {
        public final double[] params;
        public double fitness;
        public double kNNDistance;
        private Tuple(double[] p) { 
            params = p;
        }
        public int compareTo(Object o) {
            Tuple other = (Tuple)o;
            if (other.fitness>this.fitness) return 1;
            else if (other.fitness<this.fitness) return -1;
            else return 0;
            
        }
    }
    public double mean(ArrayList<Tuple> list) {
        double mean = 0;
        int count = 0;
        for (Tuple t:list) {
            mean+=t.fitness;
            count++;
        }
        // An empty list gives 0/0, which is NaN.
        mean /= (double)count;
        return mean;
    }
    /**
     * Calcluate the Median Absolute Deviation of the fitness values in the list
     * @param list the list of samples
     * @return 
     */
    public double mad(ArrayList<Tuple> list) {
        double average = this.mean(list);
        double[] abs = new double[list.size()];
        for (int i=0; i<abs.length; i++) {
            abs[i] = Math.abs(average-list.get(i).fitness);
        }
        Arrays.sort(abs);
        return abs[abs.length/2];
    }
    
    
    
}
