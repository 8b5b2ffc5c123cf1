/*
 * Walks a cursor over tag numbers from start through end and counts the confirmations each tag
 * sends back during a self-check. Each time the walk wraps back to start, step adds one to errors.
 * On the fifth wrap errors becomes -1, which the caller treats as done. Every visited tag gets a
 * count entry, so getErrorList can also report tags that were lit but never answered.
 */
package com.elsatix.canblue.frame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CheckParam {
    private int start=1;
    private int end=1;
    private int index = 0;
    private int current=0;
    private int errors = 0;
    /**
     * A zero entry marks a tag that was visited but never confirmed.
     */
    private HashMap<Integer,Integer> counts=new
            HashMap<Integer,Integer>();
    private List<Integer> sequence;

    public CheckParam(int start,int end){
        this.start=start;
        this.current=start;
        this.end=end;
    }

    public int getCurrent(){
        return current;
    }

    public void record(int tag){
        if(counts.containsKey(tag)){
            int count=counts.get(tag);
            counts.put(tag,count+1);
        }else{
            counts.put(tag,1);
        }
    }

    public int getErrors(){
        return errors;
    }

    /**
     * Returns false at the end of a pass and resets current to start; with start 1 and end 3 it
     * yields 2, then 3, then false with current back at 1.
     */
    public boolean next(){
        if(sequence!=null){
            if(index>=sequence.size()){
                current=start;
                return false;
            }
            if(!counts.containsKey(current)){
                counts.put(current,0);
            }
            current =sequence.get(index++);
        }else {
            if (!counts.containsKey(current)) {
                counts.put(current, 0);
            }
            if (current >= end) {
                current = start;
                return false;
            }
            current++;
        }
        return true;
    }

    public void step(){
        if(!next()){
            errors++;
            if(errors>4)
                errors=-1;
        }
    }

    public List<Integer> getErrorList(){
        Set<Integer> tags=counts.keySet();
        Iterator<Integer> it=tags.iterator();
        List<Integer> errors=new ArrayList<Integer>();

        while (it.hasNext()){
            int tag=it.next();
            int sum=counts.get(tag);
            if(sum<5)
                errors.add(tag);
        }
        return errors;
    }
}
