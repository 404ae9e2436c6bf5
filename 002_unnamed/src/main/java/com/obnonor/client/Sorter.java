package com.obnonor.client;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.CollationKey;
import java.text.Collator;

/**
 * This class provides static methods for sorting data. 
 */
public final class Sorter {
    
    /**
     * One shared Collator built for the default locale is used by every sort.
     */
    private static Collator collator = Collator.getInstance();
    
    /**
     * Construction not allowed. This is a utility class, and all methods are static.
     */
    private Sorter() {}
    
    
    /**
     * Sorts a two-dimensional array in ascending order, smallest
     * values first. The sort is based on data in the first column
     * only; the first two elements of each row are moved together.
     *
     * String keys are compared with a Collator and are replaced in
     * place by their CollationKeys; all other keys must be Numbers.
     *
     * The sort is done in place, so the caller
     * must make a copy before sorting if the original order
     * of the array is important. 
     * 
     * @param array A two-dimensional Object array to be sorted. 
     */
    public static void insertionSort(Object[][] array) {
        // Despite its name, this sort selects the extreme remaining key and shifts it into place,
        // so rows with equal keys keep their order.
        insertionSort(array, true);
    }
    /**
     * Sorts a two-dimensional array. You can choose either ascending or
     * descending sort depending on the <tt>ascending</tt> parameter.
     * For an ascending sort, the smallest values appear first. 
     * The sort is based on data in the first column only; the first
     * two elements of each row are moved together.
     *
     * String keys are compared with a Collator and are replaced in
     * place by their CollationKeys; all other keys must be Numbers.
     *
     * The sort is done in place, so the caller
     * must make a copy before sorting if the original order
     * of the array is important. 
     * 
     * @param array A two-dimensional Object array to be sorted. 
     * @param ascending If true, the sort is done from smallest to largest,
     * otherwise from largest to smallest. 
     */
    
    public static void insertionSort(Object[][] array, boolean ascending) {
        // flip the comparison if necessary
        int hiLoRelation = 1;
        // compareData returns -1, 0 or 1 for numbers; for CollationKeys it returns any sign, so
        // this equality test can miss some string moves.
        if (ascending == true) {
            hiLoRelation = -1;
        }

        // Convert all string keys to CollationKey Objects
        for (int i = 0; i < array.length; i++) {
            // Changes the caller's keys: String values stay CollationKeys after the sort.
            if (array[i][0] instanceof String) {
                array[i][0] = collator.getCollationKey((String)(array[i][0]));
            }
        }

        for (int i = 0; i < array.length - 1; i++) {
                 int highestSoFar = i;
                 Object highestValSoFar = array[highestSoFar][0];
                 for (int j = i + 1; j < array.length; j++) {
                     // Only a strictly better key replaces the current choice, so among equal keys
                     // the earliest row wins.
                     if (compareData(array[j][0], highestValSoFar) == hiLoRelation) {
                         highestSoFar = j;
                         highestValSoFar = array[highestSoFar][0];
                     }
                 }
                 if (highestSoFar != i) {
                     insert(array, highestSoFar, i);
                 }
        }
    }    

    /**
     * Sorts a two-dimensional array using Quicksort.
     * The sort may be either ascending 
     * or descending depending on the <tt>ascending</tt> parameter.
     * The sort is based on data in the first column only; the first
     * two elements of each row are moved together.
     *
     * String keys are compared with a Collator and are replaced in
     * place by their CollationKeys; all other keys must be Numbers.
     *
     * The sort is done in place, so the caller
     * must make a copy before sorting if the original order
     * of the array is important. 
     * 
     * @param array A two-dimensional Object array to be sorted. 
     * @param ascending If true, the sort is done from smallest to largest,
     * otherwise from largest to smallest. 
     */

    
    public static void quickSort(Object[][] array, boolean ascending) {
        
        // Convert all string keys to CollationKey Objects
        for (int i = 0; i < array.length; i++) {
            if (array[i][0] instanceof String) {
                array[i][0] = collator.getCollationKey((String)(array[i][0]));
            }
        }
        
        
        // An empty array gives j = -1, which the base case returns on at once.
        quickSort(array, 0, array.length - 1);
        
        // A descending quickSort is the ascending result reversed, so rows with equal keys also
        // end up reversed.
        if (ascending == false) {
            for (int i = 0; i < array.length / 2; i++) {
                swap(array, i, array.length - 1 - i);
            }
        }
    }
    
    
    
    /**
     * Sorts a two-dimensional array in ascending order using Quicksort
     * (an efficient divide-and-conquer algorithm). 
     * The sort is based on data in the first column only; the first
     * two elements of each row are moved together.
     *
     * String keys are compared with a Collator and are replaced in
     * place by their CollationKeys; all other keys must be Numbers.
     *
     * The sort is done in place, so the caller
     * must make a copy before sorting if the original order
     * of the array is important. 
     *
     * @param array A two-dimensional Object array to be sorted. 
     */
    
    public static void quickSort(Object[][] array) {
        quickSort(array, true);
    }
   
    private static int compareAsDoubles(Number n1, Number n2) {
        double d1 = n1.doubleValue();
        double d2 = n2.doubleValue();
        if (d1 < d2) {
            return -1;
        }

        if (d1 > d2) {
            return 1;
        }
        return 0;
    }

    private static int compareAsLongs(Number n1, Number n2) {
        long l1 = n1.longValue();
        long l2 = n2.longValue();
        if (l1 < l2) {
            return -1;
        }

        if (l1 > l2) {
            return 1;
        }
        return 0;
    }

    private static int compareData(Object d1, Object d2) {
        // A null key compares equal to everything, so rows with nulls have no defined position.
        if ((d1 == null) || (d2 == null)) {
            return 0;
        }

        // Every key is assumed to be the same kind: a CollationKey mixed with a Number throws
        // ClassCastException.
        if (d1 instanceof CollationKey) {
            return ((CollationKey)d1).compareTo((CollationKey)d2);
        }
        if ((d1 instanceof Double) || (d1 instanceof Float)) {
            return compareAsDoubles((Number)d1, (Number)d2);
        }
        else if (d1 instanceof BigInteger) {
            if (d2 instanceof BigInteger) {
                return ((BigInteger)d1).compareTo((BigInteger)d2);
            }
            else {
                // Mixed BigInteger and other values compare as longs, which loses information
                // above the long range.
                return compareAsLongs((Number)d1, (Number)d2);
            }
        }
        else if (d1 instanceof BigDecimal) {
            if (d2 instanceof BigDecimal) {
                return ((BigDecimal)d1).compareTo((BigDecimal)d2);
            }
            else {
                return compareAsDoubles((Number)d1, (Number)d2);
            }
        }

        // Integer-type keys are compared as longs; a non-Number key throws ClassCastException
        // here.
        return compareAsLongs((Number)d1, (Number)d2);
    }
    
    
    
    private static void quickSort(Object[][] array, int i, int j) {
        Object pivotVal;
        int 
        left = i,
        right = j - 1;
        // Only when <tt>i</tt> and <tt>j</tt> are pointing to
        // the same element has the procedure finished its job
        if (i >= j) {
            return;
        }
        // If there are only two elements, swap them if necessary,
        // then return
        if (i + 1 >= j) {
            // Two elements are ordered directly because median3 needs at least three.
            if (compareData(array[j][0], array[i][0]) < 0) {
                swap(array, i, j);
            }
            return;
        }

        // Pick the pivot
        pivotVal = median3(array, i, j);

        // Partition
        do {
            do {
                left++;
            }
            while (compareData(array[left][0],  pivotVal) < 0);
            do {
                right--;
            }
            while (compareData(pivotVal, array[right][0]) < 0);
            // Both scans also stop on keys equal to the pivot, so runs of equal keys are still
            // split evenly.
            if (left < right) {
                swap(array, left, right);
            }
        }
        while(left < right);

        // Return the pivot to the middle of the group of elements
        swap(array, left, j - 1);

        // Make two recursive calls to sort the two sub-arrays
        quickSort(array, i, left - 1);
        quickSort(array, left + 1, j);
    }
    
    
    /**
     * Only the first two columns of each row move; any further columns stay where they are.
     */
    private static void swap(Object[][] array, int i1, int i2) {
        Object tempData1 = array[i1][0];
        Object tempData2 = array[i1][1];
        array[i1][0] = array[i2][0];
        array[i1][1] = array[i2][1];
        array[i2][0] = tempData1;
        array[i2][1] = tempData2;
    }
    
    
    private static void insert(Object[][] array, int mover, int insertPoint) {
        Object tempData1 = array[mover][0];
        Object tempData2 = array[mover][1];
        
        for (int i = mover; i > insertPoint; i--) {
            array[i][0] = array[i-1][0];
            array[i][1] = array[i-1][1];
        }
        array[insertPoint][0] = tempData1;
        array[insertPoint][1] = tempData2;
    }
    
    
    private static Object median3(Object[][] array, int left, int right) {
        // For example, left 2 and right 9 give middle 5; the three keys are ordered in place
        // before the pivot is chosen.
        int middle = (left + right) / 2;
        if (compareData(array[middle][0], array[left][0]) < 0) {
            swap(array, left, middle);
        }
        if (compareData(array[right][0], array[left][0]) < 0) {
            swap(array, left,  right);
        }
        if (compareData(array[right][0], array[middle][0]) < 0){
            swap(array, middle, right);
        }
        // Place pivot at position right - 1
        swap(array, middle, right - 1);
        return array[right - 1][0];
    }
}
