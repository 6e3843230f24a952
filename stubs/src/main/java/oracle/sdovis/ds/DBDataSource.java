/*
 * Stand-in for the renderer's JDBC data source: what DSManager hands out for a data source of
 * the host configuration, with the example-data script to run on a new database.
 */
package oracle.sdovis.ds;

public class DBDataSource extends AbstractDBDataSource
{
  private final String script;

  /**
   * @param script absolute path of the SQL script run when the database is new, or null
   */
  public DBDataSource(String name, String url, String user, String password, String script)
  {
    super(name, url, user, password);
    this.script = script;
  }

  public String getScript()
  {
    return script;
  }
}
