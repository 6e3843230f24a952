/*
 * Stand-in for the renderer's file-based data source. The host configuration of this project
 * never makes one; the code only tests whether a data source is of this kind.
 */
package oracle.sdovis.ds;

public class FileDataSource
{
}
