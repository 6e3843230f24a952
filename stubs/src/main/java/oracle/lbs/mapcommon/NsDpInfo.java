/*
 * Stand-in for the host map server's non-spatial data provider (NSDP) request: attribute values
 * the client supplies per feature key, joined to the features of a layer (by feature id, or by
 * the value of a key column), optionally with a style to render the joined features with.
 */
package oracle.lbs.mapcommon;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.mapviewer.share.Field;

public class NsDpInfo
{
  private final String providerId;
  private final String keyColumn;
  private final String customRenderStyle;
  private final Map<String, Field[]> data = new LinkedHashMap<String, Field[]>();
  private String metaInfo;
  private boolean processed;

  /**
   * @param providerId name of the provider (reported as the features' NSDP metadata when no
   *                   other metadata is set)
   * @param keyColumn  attribute whose value keys the data; null to key by feature id
   * @param customRenderStyle style to render the joined features with; null for their own
   */
  public NsDpInfo(String providerId, String keyColumn, String customRenderStyle)
  {
    this.providerId = providerId;
    this.keyColumn = keyColumn;
    this.customRenderStyle = customRenderStyle;
  }

  public String getProviderId()
  {
    return providerId;
  }

  public String getKeyColumn()
  {
    return keyColumn;
  }

  /** The style name the joined features are rendered with; null for their own style. */
  public Object getCustomRenderStyle()
  {
    return customRenderStyle;
  }

  /** Adds (or replaces) the attribute values of one feature key. */
  public void addData(String key, Field[] values)
  {
    data.put(key, values);
  }

  /** The attribute values of a feature key, or null. */
  public Field[] getData(String key)
  {
    return key == null ? null : data.get(key);
  }

  /** The metadata string handed to the client with each joined feature. */
  public void setMetaInfo(String metaInfo)
  {
    this.metaInfo = metaInfo;
  }

  public String getMetaInfo()
  {
    return metaInfo != null ? metaInfo : providerId;
  }

  /** Whether the data has been joined to a layer's features. */
  public void setProcessed(boolean processed)
  {
    this.processed = processed;
  }

  public boolean isProcessed()
  {
    return processed;
  }
}
