package com.lordalio.ui.utils;

import com.lordalio.readings.ReadingAsset;
import com.lordalio.sys.run.LaunchProcess;
import com.lordalio.sysitems.asset.AssetReadable;
import com.lordalio.sysitems.customer.Customer;
import com.lordalio.sysitems.customer.data.CustomerDataManager;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Utility servlet reporting the process id and per-customer reading statistics.
 */
@WebServlet(description = "Utils Servlet", urlPatterns = { "/utils/*" })

public class UtilsServlet extends HttpServlet {

  private static final long serialVersionUID = -2686293896950368470L;

  private static final String CONTENT_TYPE = "text/plain";

  public UtilsServlet() {
    super();
  }

  private void setHeaders(HttpServletResponse response) {
    response.setContentType(CONTENT_TYPE);
  }

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    setHeaders(response);
    OutputStream out = response.getOutputStream();
    String pathInfo = request.getPathInfo();
    String ret = "";
    // The switch matches the path after the /utils mapping; an unmatched path leaves ret empty, so
    // the response succeeds with no body.
    switch (pathInfo) {
      case "/pid":
        ret = getPid(out);
        break;

      case "/stats":
        ret = getStats(out);
        break;
      default:
    }
    // getBytes() without a charset encodes with the platform default charset, not one declared in
    // the content type.
    byte[] bytes = ret.getBytes();
    out.write(bytes, 0, bytes.length);
    out.flush();
  }

  private String getStats(OutputStream out) {
    List<Customer> customers = null;
    try {
      customers = LaunchProcess.getDataManagerMaster().getCustomerList();
    } catch (Exception e) {
      e.printStackTrace();
    }

    String stats = "";
    int assetReadablesCountTotal = 0;
    int assetReadablesReadingsCountTotal = 0;
    int assetReadablesWaveFormCountTotal = 0;
    // The totals are summed across customers in the same pass that builds each customer's block.
    for (Customer customer : customers) {
      String customerStats = "";
      CustomerDataManager customerDataManager = customer.getCustomerDataManager();
      List<AssetReadable> assetReadables = customerDataManager.getAssetReadableList();
      int assetReadablesCount = assetReadables.size();
      int assetReadablesReadingsCount = 0;
      int assetReadablesWaveFormCount = 0;
      for (AssetReadable ar : assetReadables) {
        // Counts every id in the list, so an id listed twice is counted twice here and checked
        // twice below.
        assetReadablesReadingsCount += ar.getReadingAssetIdList().size();
        for (Integer readingAssetId : ar.getReadingAssetIdList()) {
          ReadingAsset ra = customer.getCustomerDataManager().getReadingById(readingAssetId);
          // The wave form count is the subset of those readings whose arrays are already loaded,
          // so it never exceeds the readings count.
          if (ra.isArraysLoaded()) assetReadablesWaveFormCount++;
        }
      }
      customerStats += "Customer: " + customer.getCustomerId() + "-" + customer.getCompanyName() + "\n";
      customerStats += "assetReadablesCount: " + assetReadablesCount + "\n";
      customerStats += "assetReadablesReadingsCount: " + assetReadablesReadingsCount + "\n";
      customerStats += "assetReadablesWaveFormCount: " + assetReadablesWaveFormCount + "\n";
      assetReadablesCountTotal += assetReadablesCount;
      assetReadablesReadingsCountTotal += assetReadablesReadingsCount;
      assetReadablesWaveFormCountTotal += assetReadablesWaveFormCount;

      // Each customer block is followed by two blank lines before the next block or the totals
      // separator.
      stats += customerStats + "\n\n";
    }
    stats += "---------------------------------------------------------------\n";
    stats += "Total\n";
    stats += "assetReadablesCountTotal: " + assetReadablesCountTotal + "\n";
    stats += "assetReadablesReadingsCountTotal: " + assetReadablesReadingsCountTotal + "\n";
    stats += "assetReadablesWaveFormCountTotal: " + assetReadablesWaveFormCountTotal + "\n";

    return stats;
  }

  private String getPid(OutputStream out) {
    String processName = ManagementFactory.getRuntimeMXBean().getName();
    // The runtime name usually has the form "12345@hostname"; taking the part before "@" gives
    // "12345". A part that is not numeric makes parseLong throw NumberFormatException.
    String pid = "" + Long.parseLong(processName.split("@")[0]);
    return "Process pid is " + pid + "\ntop -p " + pid;
  }

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    doGet(request, response);
  }

  // Null, empty and unparseable input all yield 0, so "12a" returns 0 and "42" returns 42.
  public static Integer getIntegerValueOf(String str) {
    if (str == null) return 0;
    if (str.isEmpty()) return 0;
    try {
      return Integer.valueOf(str);
    } catch (Exception e) {
      return 0;
    }

  }

  // Only null and empty map to 0; unlike getIntegerValueOf, malformed text such as "abc" throws
  // NumberFormatException to the caller.
  public static Long getLongValueOf(String str) {
    if (str == null) return 0l;
    if (str.isEmpty()) return 0l;
    return Long.valueOf(str);
  }

  // Same contract as getLongValueOf: "1e3" yields 1000.0, while malformed text throws
  // NumberFormatException.
  public static Double getDoubleValueOf(String str) {
    if (str == null) return 0.0d;
    if (str.isEmpty()) return 0.0d;
    return Double.valueOf(str);
  }

  // A non-empty tag id is returned unchanged; only a null or empty one is replaced with a fresh
  // random UUID string.
  public static String getTagIdGenerate(String tagId) {
    if (tagId == null || tagId.isEmpty()) tagId = generateUUID();
    return tagId;
  }

  public static String generateUUID() {
    UUID uuid = UUID.randomUUID();
    return uuid.toString();
  }
}
