package com.obnonor.client;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.CollationKey;
import java.text.Collator;

/**
 * Sort an array of Objects.
 * 
 */
public final class Sorter
{
    /**
     * One shared collator for the default locale, used to turn String keys into CollationKeys so
     * that they compare in locale order rather than by char code.
     */
    private static Collator s_collator = Collator.getInstance();
    
    /**
     * Private constructor.
     */
    private Sorter()
    {
    }

    /**
     * Insertion sort.
     * @param toSort array to sort
     */
    public static void insertionSort(Object toSort[][])
    {
        // Ascending by default; each row is a pair whose element 0 is the sort key and element 1
        // is the value carried with it.
        insertionSort(toSort, true);
    }
    
    /**
     * Insertion sort.
     * @param toSort array to sort
     */
    public static void insertionSort(Object toSort[][], boolean sortAscending)
    {
        //convert strings to CollationKeys
        for (int i = 0; i < toSort.length; i++)
        {
            // This rewrites the caller's array: String keys stay CollationKeys after the sort
            // returns. Keys already converted by an earlier call are left as they are.
            if (toSort[i][0] instanceof String)
            {
                toSort[i][0] = s_collator.getCollationKey((String)toSort[i][0]);
            }
        }
        int indexOfSmallest;
        int comparison;
        Object compareObject, smallestObject;

        // Only a result exactly equal to this value moves the candidate. compareData returns only
        // -1, 0 or 1 for numbers, but CollationKey.compareTo may return other magnitudes, so
        // string keys rely on the collator keeping to -1, 0 and 1.
        int comparisonInt = sortAscending ? -1 : 1;

        // Selection of the extreme key from the unsorted tail. Ties never replace the candidate,
        // so among equal keys the earliest row wins.
        for(int i = 0; i < toSort.length - 1; i++)
        {
            indexOfSmallest = i;
            smallestObject = toSort[indexOfSmallest][0];

            for(int j = i+1; j < toSort.length; j++)
            {
                compareObject = toSort[j][0];

                comparison = compareData(compareObject, smallestObject);

                if (comparison == comparisonInt)
                {
                    indexOfSmallest = j;
                    smallestObject = toSort[indexOfSmallest][0];
                }
            } // for(int j = i+1; j < toSort.length; j++)

            if(indexOfSmallest != i)
            {
                // The chosen row is shifted into place instead of swapped, so the rows between
                // keep their relative order.
                insert(toSort, indexOfSmallest, i);
            }
        } // for(int i = 0; i < toSort.length - 1; i++)
    }

    /**
     * Quick sort.
     * @param toSort array to sort
     */
    public static void quickSort(Object toSort[][], boolean sortAscending)
    {
        //convert strings to CollationKeys
        for (int i = 0; i < toSort.length; i++)
        {
            if (toSort[i][0] instanceof String)
            {
                toSort[i][0] = s_collator.getCollationKey((String)toSort[i][0]);
            }
        }
        // The sort always runs ascending, and a descending order is made by reversing afterwards.
        // Equal keys therefore also come out in reversed order when descending.
        quickSort(toSort, 0, toSort.length - 1);
        if (!sortAscending)
        {
            //reverse
            for (int i = 0; i < (toSort.length / 2); i++)
            {
                // Pairs i with its mirror. For length 5 this swaps 0↔4 and 1↔3, and the middle row
                // stays put.
                swap(toSort, i, toSort.length - 1 - i);
            }
        }
    }

    /**
     * Quick sort.
     * @param toSort array to sort
     */
    public static void quickSort(Object toSort[][])
    {
        quickSort(toSort, true);
    }

    /**
     * Compare two numbers as doubles.
     * @param n1 Number one
     * @param n2 Number two
     * @return an integer less than, equal to, or greater than zero to indicate
     *         if the first element is to be positioned before, at the same
     *         position, or after the second
     */
    private static int compareAsDoubles(Number n1, Number n2)
    {
        double f1 = n1.doubleValue();
        double f2 = n2.doubleValue();
        if (f1 < f2)
        {
            return -1;
        }
        if (f1 > f2)
        {
            return 1;
        }
        return 0;
    }

    /**
     * Compare two numbers as longs.
     * @param n1 Number one
     * @param n2 Number two
     * @return an integer less than, equal to, or greater than zero to indicate
     *         if the first element is to be positioned before, at the same
     *         position, or after the second
     */
    private static int compareAsLongs(Number n1, Number n2)
    {
        long f1 = n1.longValue();
        long f2 = n2.longValue();
        if (f1 < f2)
        {
            return -1;
        }
        if (f1 > f2)
        {
            return 1;
        }
        return 0;
    }

    /**
     * Compare two pieces of data generally.
     * @param o1 Object one
     * @param o2 Object two
     * @return an integer less than, equal to, or greater than zero to indicate
     *         if the first element is to be positioned before, at the same
     *         position, or after the second
     */
    private static int compareData(Object o1, Object o2)
    {
        // A null on either side counts as equal to anything, so rows with null keys stay wherever
        // the pass leaves them and do not break ordering elsewhere.
        if (o1 == null || o2 == null)
        {
            return 0;
        }
        // Dispatch is chosen by the first operand only. The second must have a compatible type, or
        // the casts throw ClassCastException; for example, a CollationKey compared with a Number
        // fails.
        if (o1 instanceof CollationKey)
        {
            return ((CollationKey)o1).compareTo((CollationKey)o2);
        }
        if (o1 instanceof Double || o1 instanceof Float)
        {
            return compareAsDoubles((Number)o1, (Number)o2);
        }
        if (o1 instanceof BigInteger)
        {
            if (o2 instanceof BigInteger)
            {
                return ((BigInteger)o1).compareTo((BigInteger)o2);
            }
            // BigInteger against another Number is compared through longValue, which drops
            // high-order bits for values outside the long range.
            return compareAsLongs((Number)o1, (Number)o2);
        }
        if (o1 instanceof BigDecimal)
        {
            if (o2 instanceof BigDecimal)
            {
                return ((BigDecimal)o1).compareTo((BigDecimal)o2);
            }
            return compareAsDoubles((Number)o1, (Number)o2);
        }
        // Integer, Long, Short and Byte land here. A Double as o2 is truncated, so 1 and 1.7
        // compare as equal.
        return compareAsLongs((Number)o1, (Number)o2);
    }

    /**
     * Quick sort.
     * @param a array to sort
     * @param left strtup index
     * @param right stop index
     */
    private static void quickSort(Object a[][], int left, int right)
    {
        // Ranges of zero or one row are already sorted; this also ends the recursion when i-1 <
        // left.
        if (left >= right)
        {
            return;
        }

        // Is only two elements?
        if (left + 1 >= right)
        {
            // Two rows cannot go through median3, which needs three distinct positions, so they
            // are ordered directly.
            if (compareData(a[right][0], a[left][0]) < 0)
            {
                swap(a, left, right);
            }
            return;
        }

        // find and save pivot as median of array
        Object pivot = median3(a, left, right);

        // left and right-1 already hold values at most and at least the pivot after median3. The
        // pre-increment and pre-decrement start the scans at left+1 and right-2, and those two
        // values act as sentinels that stop the scans.
        int i = left;     // from the last step go forward from left to right ...
        int j = right -1; // ... and from right to left
        for (;;)
        {
            // find the first 'larger' object (because pivot is median, there
            // always will be at least one 'larger' object
            while (compareData(a[++i][0], pivot) < 0)
            {
            }
            // find the first 'smaller' object (because pivot is median, there
            // always will be at least one 'smaller' object
            while (compareData(pivot, a[--j][0]) < 0)
            {
            }
            // Rows equal to the pivot stop both scans and get swapped, which keeps the partitions
            // balanced when many keys repeat.
            if (i < j)
            {
                // swap them
                swap(a, i, j);
            }
            else
            {
                // i >= j, so it's done
                break;
            }
        }

        // restore pivot
        swap(a, i, right - 1);

        // now sort the left and the right part
        quickSort(a, left, i - 1);
        // The pivot now sits at i in its final place, so it is left out of both recursive calls.
        quickSort(a, i + 1, right);
    }

    /**
     * Swap elemnts in an array.
     * @param data array to sort
     * @param pos1 first index
     * @param pos2 second index
     */
    private static void swap(Object data[][], int pos1, int pos2)
    {
        // Save elements at pos1 because we overwrite them first...
        Object temp1 = data[pos1][ 0];// all ...
        // Only columns 0 and 1 move, so each row must have at least two elements, and any further
        // columns are not carried along.
        Object temp2 = data[pos1][ 1];// two of them
        data[pos1][0] = data[pos2][0];
        data[pos1][1] = data[pos2][1];
        data[pos2][0] = temp1;    // now restore the saved ones
        data[pos2][1] = temp2;
    }

    /**
     * Insert an element.
     * @param data array to sort
     * @param moveFrom strtup index
     * @param moveTo stop index
     */
    private static void insert(Object data[][], int moveFrom, int moveTo)
    {
        // Save elements at moveFrom because we overwrite them first...
        Object temp1 = data[moveFrom][0];// both of them
        Object temp2 = data[moveFrom][1];

        // Shifts rows moveTo..moveFrom-1 up by one, so moveFrom must be greater than or equal to
        // moveTo.
        for(int i = moveFrom; i > moveTo; i--)
        {
            data[i][0] = data[i-1][0];
            data[i][1] = data[i-1][1];
        }

        data[moveTo][0] = temp1;    // now restore the saved ones
        data[moveTo][1] = temp2;
    }

    /**
     * Median of three.
     * @param data array to sort
     * @param left strtup index
     * @param right stop index
     */
    private static Object median3(Object data[][], int left, int right)
    {
        // find pivot
        int center = (left + right) / 2;
        // order the three chosen elements
        if (compareData(data[center][0], data[left][0]) < 0)
        {
            // After these three compare-and-swaps, left ≤ center ≤ right. For example, keys 7, 3,
            // 5 at left, center, right become 3, 5, 7, and 5 is the pivot.
            swap(data, left, center);
        }
        if (compareData(data[right][0], data[left][0]) < 0)
        {
            swap(data, left, right);
        }
        if (compareData(data[right][0], data[center][0]) < 0)
        {
            swap(data, center, right);
        }
        // center is the new pivot
        // move pivot to the right - 1
        swap(data, center, right - 1);
        // return median value
        return data[right - 1][0];
    }
}
