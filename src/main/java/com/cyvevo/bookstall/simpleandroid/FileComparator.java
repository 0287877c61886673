/*
 * Orders files with directories first, then by name using String.compareTo, which is
 * case-sensitive and compares UTF-16 values. For example, folder "zeta" sorts before file "alpha",
 * and "B.txt" before "a.txt".
 */
package com.cyvevo.bookstall.simpleandroid;

import java.io.File;
import java.util.Comparator;

public class FileComparator implements Comparator<File>
{

    @Override
    public int compare(File file1, File file2)
    {
        int comp = 0;

        comp = compareFolderFile(file1, file2);
        if (comp == 0)
        {
            comp = compareNames(file1.getName(),file2.getName());
        }

        return comp;
    }

    /**
     * Returns -1 when only the first is a directory and 1 when only the second is; 0 for the same
     * kind lets names decide.
     */
    private int compareFolderFile(File file1, File file2)
    {
        int comp = 0;

        if (file1.isDirectory())
        {
            if (file2.isDirectory())
            {
                comp = 0;
            }
            else
            {
                comp = -1;
            }
        }
        else
        {
            if (file2.isDirectory())
            {
                comp = 1;
            }
            else
            {
                comp = 0;
            }
        }

        return comp;
    }

    private int compareNames(String firstOption, String secondOption)
    {
        return firstOption.compareTo(secondOption);
    }
}
