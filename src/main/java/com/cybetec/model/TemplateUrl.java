/*
 * Turns a template base URL and a data base URL into download locations for template zips, control
 * and collection zips, pictures and template XML names. The constructor trims a trailing slash and
 * reads guid and edition from the end of the data URL, and sets isValid false when the URL is too
 * short to hold them. Draft mode swaps in draft file names. Instances come from fromHtmlLink or
 * from the lazily cached default, which setDefaultTemplate can replace.
 */
package com.cybetec.model;

import com.cybetec.BuildConfig;
import com.cybetec.BuildFlavor;
import com.cybetec.Config;
import com.cybetec.TemplateMode;
import com.cybetec.util.device.DeviceUtils;
import com.cybetec.util.uri.UriUtils;

public class TemplateUrl {

  public String guid;
  private String edition;
  private String templateUrl;
  private String dataUrl;
  private String dataRootUrl;
  private String templateRootUrl;
  private TemplateMode mode;

  public String host;
  public boolean isValid;

  // default
  private static TemplateUrl sDefaultTemplate = null;

  private TemplateUrl(String templateUrl, String dataUrl, TemplateMode mode) {
    this.mode = mode;
    this.templateUrl = fixUrl(templateUrl);
    this.dataUrl = fixUrl(dataUrl);

    // Segments are counted from the end: for ".../devices/a/b/G/E/published", edition is "E" and
    // guid is "G".
    String[] split = this.dataUrl.split("/");
    try {
      this.edition = split[split.length - 2];
      this.guid = split[split.length - 3];
    } catch (ArrayIndexOutOfBoundsException e) {
      this.isValid = false;
      return;
    }

    this.dataRootUrl = UriUtils.subUrl(dataUrl, 2);
    this.templateRootUrl = UriUtils.subUrl(templateUrl, 2);
    this.host = UriUtils.getHost(dataUrl);
    this.isValid = true;
  }

  ///////////////////////////////////////////
  // URL
  ///////////////////////////////////////////
  @Override
  public boolean equals(Object o) {
    // Equality rests on the template base URL alone; data URL and mode are ignored.
    return o instanceof TemplateUrl && ((TemplateUrl) o).templateUrl.equals(templateUrl);
  }

  @Override
  public String toString() {
    return this.templateUrl;
  }

  private String fixUrl(String url) {
    // Only one trailing slash is removed, so "x//" becomes "x/".
    return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
  }

  public String getTemplateUrl() {
    // Draft mode changes only the template zip and XML names; control and collection URLs stay the
    // same.
    return this.templateUrl + (isDraft() ? "/draft-template.zip" : "/template.zip");
  }

  public String getDataTemplateUrl() {
    return this.dataUrl + (isDraft() ? "/draft-template.zip" : "/template.zip");
  }

  public String getControlUrl() {
    return this.dataUrl + "/control.zip";
  }

  public String getCollectionUrl(String collection, int version) {
    return this.dataUrl + "/" + collection + "/collection-" + collection + "-" + version + ".zip";
  }

  public String getCollectionUrl(String collection) {
    return this.dataUrl + "/" + collection + "/collection-" + collection + ".zip";
  }

  public String getPicPath(String pic, boolean isSmall) {
    // For pic "abc" with isSmall true this gives dataRootUrl + "/small/a/abc.zip"; an empty pic
    // makes charAt throw StringIndexOutOfBoundsException.
    return dataRootUrl + "/" + (isSmall ? "small" : "large") + "/" + pic.charAt(0) + "/" + pic
        + ".zip";
  }

  public String getTemplatePicPath(String pic, boolean isSmall) {
    return templateRootUrl + "/" + (isSmall ? "small" : "large") + "/" + pic.charAt(0) + "/" + pic
        + ".zip";
  }

  public String getTemplateFilename() {
    return this.isDraft() ? "draft-template.xml" : "template.xml";
  }

  public boolean isDraft() {
    return mode == TemplateMode.DRAFT;
  }

  public String getKey() {
    return this.dataUrl;
  }

  public String getPathSuffix() {
    return "/" + guid + "/" + edition;
  }

  ///////////////////////////////////////////
  // Factories
  ///////////////////////////////////////////
  public static TemplateUrl fromHtmlLink(String link) {
    String url = link;
    // startsWith guarantees that replaceFirst hits the leading scheme prefix.
    if (link.startsWith("cybetec")) {
      url = link.replaceFirst("cybetec", "https");
    }

    // Drops the file name, e.g. ".../E/template.zip" becomes ".../E"; with no '/' lastIndexOf
    // returns -1 and substring throws.
    url = url.substring(0, url.lastIndexOf('/'));

    TemplateMode mode =
        link.endsWith("draft-template.zip") ? TemplateMode.DRAFT : TemplateMode.PUBLISHED;

    // One URL serves as both template and data base.
    TemplateUrl defaultUrl = new TemplateUrl(url, url, mode);

    return defaultUrl.isValid ? defaultUrl : null;
  }

  public static void setDefaultTemplate(TemplateUrl sTemplateUrl) {
    sDefaultTemplate = sTemplateUrl;
  }

  private static String buildUrl(String path) {
    // The trailing "published" segment is why the constructor reads guid and edition from the
    // third and second segments from the end.
    return String.format("%s/devices/%s/published", Config.getServicesURL(), path);
  }

  public static TemplateUrl createDefault() {
    // Built once and cached; a template set earlier through setDefaultTemplate is returned
    // unchanged.
    if (sDefaultTemplate == null) {
      String DR_CELL = "airdr2/adheb/3e54394f-5733-459b-9e49-f75231721ff8/2";

      String HID_CELL = "hidabrut/hid2/51b632d1-a19b-4710-a8d5-13168189ecd6/2";

      String selected = null;

      if (BuildFlavor.AIR_DOCTOR.isCurrent() && DeviceUtils.isHebrewLang()) {
        selected = DR_CELL;
      } else {
        selected = HID_CELL;
      }

      // Only the template base depends on flavor and device language; the data base always uses
      // HID_CELL, so guid, edition and host come from it.
      sDefaultTemplate =
          new TemplateUrl(buildUrl(selected), buildUrl(HID_CELL), BuildConfig.TEMPLATE);
    }
    return sDefaultTemplate;
  }
}
