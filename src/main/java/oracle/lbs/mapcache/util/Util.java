package oracle.lbs.mapcache.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import oracle.lbs.mapcache.admin.TileAdminTask;
import oracle.lbs.mapcache.config.CoordinateSystem;
import oracle.lbs.mapserver.core.OMSException;
import oracle.sdovis.SRS;

/**
 * File, image format and unit helpers of the map tile server.
 */
public class Util
{
  /** Inches in a metre. */
  private static final double INCHES_PER_METER = 39.37;

  /** Metres in a degree of longitude at the equator. */
  private static final double METERS_PER_DEGREE = 111319.49;

  /**
   * Creates a directory and any missing parent directories.
   */
  public static void createDirectory(String path) throws OMSException
  {
    File dir = new File(path);
    if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory())
      throw new OMSException("Cannot create directory " + path);
  }

  /**
   * Makes sure the parent directories of a file or directory path exist.
   */
  public static void checkDirectories(String path) throws OMSException
  {
    File parent = new File(path).getAbsoluteFile().getParentFile();
    if (parent != null)
      createDirectory(parent.getPath());
  }

  /**
   * Image format code of a format name: GIF 7, PNG 14, JPEG or JPG 22, PNG8 26. Blank or unknown
   * names give the default, PNG.
   */
  public static int getImageFormat(String format)
  {
    String f = format == null ? "" : format.trim().toUpperCase();
    if (f.equals("GIF"))
      return 7;
    if (f.equals("JPEG") || f.equals("JPG"))
      return 22;
    if (f.equals("PNG8"))
      return 26;
    return 14;
  }

  /**
   * Inches in one unit of the coordinate system, or 0 when its unit is unknown.
   */
  public static double getInchesPerUnit(CoordinateSystem cs, SRS srs) throws OMSException
  {
    if (srs == null || srs.getUnit() == null)
      return 0;
    String unit = srs.getUnit().toUpperCase();
    if (unit.startsWith("DEG"))
      return METERS_PER_DEGREE * INCHES_PER_METER;
    if (unit.startsWith("M"))
      return INCHES_PER_METER;
    if (unit.startsWith("KM") || unit.startsWith("KILOMET"))
      return 1000 * INCHES_PER_METER;
    if (unit.startsWith("F"))
      return 12;
    return 0;
  }

  /**
   * The content of a text file, or null when it cannot be read.
   */
  public static String readFileToString(String path)
  {
    try
    {
      return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }
    catch (IOException e)
    {
      return null;
    }
  }

  /**
   * Whether the file decodes as an image.
   */
  public static boolean validateTileImageFile(String path)
  {
    try
    {
      return ImageIO.read(new File(path)) != null;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /**
   * Empties a directory: deletes everything in it, keeps the directory.
   */
  public static void deleteAllFiles(String path)
  {
    File[] files = new File(path).listFiles();
    for (int i = 0; files != null && i < files.length; i++)
    {
      if (files[i].isDirectory())
        deleteDir(files[i].getPath());
      else
        files[i].delete();
    }
  }

  /**
   * Deletes a directory with everything in it.
   */
  public static void deleteDir(String path)
  {
    deleteDir(path, null);
  }

  /**
   * Deletes a directory with everything in it, stopping early when the task asks to stop.
   */
  public static void deleteDir(String path, TileAdminTask task)
  {
    File dir = new File(path);
    File[] files = dir.listFiles();
    for (int i = 0; files != null && i < files.length; i++)
    {
      if (task != null && task.shouldStop())
        return;
      if (files[i].isDirectory())
        deleteDir(files[i].getPath(), task);
      else
        files[i].delete();
    }
    dir.delete();
  }
}
