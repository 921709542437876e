package com.lordalio.ui.servlets;

import com.lordalio.sys.auth.AppUser;
import com.lordalio.sys.run.LaunchProcess;
import com.lordalio.sysitems.customer.data.CustomerDataManager;
import com.lordalio.ui.reporting.TreeListData;
import com.lordalio.ui.reporting.chartexport.ChartExport;
import com.lordalio.ui.reporting.matrixexport.MPMExport;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.table.TableModel;

import org.apache.log4j.Logger;
import org.pentaho.reporting.engine.classic.core.ClassicEngineBoot;
import org.pentaho.reporting.engine.classic.core.MasterReport;
import org.pentaho.reporting.engine.classic.core.TableDataFactory;
import org.pentaho.reporting.engine.classic.core.modules.output.pageable.pdf.PdfReportUtil;
import org.pentaho.reporting.engine.classic.core.wizard.RelationalAutoGeneratorPreProcessor;
import org.pentaho.reporting.libraries.resourceloader.Resource;
import org.pentaho.reporting.libraries.resourceloader.ResourceManager;

@WebServlet(description = "Report Servlet", urlPatterns = { "/getReport/*" })
public class ReportServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	
	private static final String CONTENT_TYPE = "application/pdf";
	private static final String CONTENT_TYPE_EXCEL="application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
	// SimpleDateFormat is not thread-safe, so each request thread gets its own instance.
	private static final ThreadLocal<DateFormat> sdfFormatDate = ThreadLocal.withInitial(() -> new SimpleDateFormat("dd-MM-yyyy HH:mm:ss"));
	private static final Logger logger = Logger.getLogger(ReportServlet.class);

  private final Map<String, String> chartTypeNames;
  
  public ReportServlet()
  {
    chartTypeNames = new HashMap<String, String>();
    chartTypeNames.put("TREND", "Trend");
    chartTypeNames.put("WAVEFORM", "Waveform");
    chartTypeNames.put("SPECTRUM", "Spectrum");
  }
	
	private void setHeaders(HttpServletResponse response){
		response.setHeader("Access-Control-Allow-Origin" , "*");
		response.setHeader("Access-Control-Allow-Credentials" , "true");
		response.setHeader("Access-Control-Allow-Methods" , "GET, HEAD, OPTIONS, POST, PUT");
		response.setHeader("Access-Control-Allow-Headers" , "Origin, Accept, X-Requested-With, Content-Type, Access-Control-Request-Method, Access-Control-Request-Headers");
		// PDF is the default content type; the exportData branch replaces it when a spreadsheet is
		// asked for.
		response.setContentType(CONTENT_TYPE);
	}
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}
	
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		setHeaders(response);
		
		String pathInfo = request.getPathInfo();
		AppUser appUser = (AppUser) request.getSession().getAttribute("appuser");
		if(appUser == null){
      response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
      return;
		}
		
		CustomerDataManager dm = LaunchProcess.getCustomerDataManagerBySysItem(appUser);
		
		if (pathInfo != null) {
			
			// One output stream serves every branch and is flushed once after the switch.
			OutputStream out = response.getOutputStream();
	
			switch(pathInfo){
			  case "/treeList":
			    // need to start report engine boot
	        while(!ClassicEngineBoot.getInstance().isBootDone())
	        {
	        	ClassicEngineBoot.getInstance().start();
	        }
		        
	        try{
		        response.setHeader("filename", "treeList.pdf");

		        ResourceManager resourceManager = new ResourceManager();   
		        ClassLoader cl = this.getClass().getClassLoader();
		        Resource reportResource = resourceManager.createDirectly(cl.getResource("reports/treeList.prpt"), MasterReport.class);   
		        
		        final MasterReport report = (MasterReport) reportResource.getResource();
		        report.addPreProcessor(new RelationalAutoGeneratorPreProcessor());
		     	  // The user's tree list is registered as table "machines", and setQuery must name
		     	  // the same table for the report to find its rows.
		     	  TableModel reportTable = new TreeListData(appUser);
		        final TableDataFactory tableFactory = new TableDataFactory();
		        tableFactory.addTable("machines", reportTable);
		        // The template receives the current time as parameter todayDate, in the pattern
		        // day-month-year hours:minutes:seconds.
		        report.getParameterValues().put("todayDate", sdfFormatDate.get().format(new Date()));
		        report.setQuery("machines");
		        report.setDataFactory(tableFactory);
			     
		        PdfReportUtil.createPDF(report, out);
	        }catch(Exception e){e.printStackTrace(); if (!response.isCommitted()) response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);}
	        
	        break;
			  case "/exportData":
			    String exportType = request.getParameter("exportType");
			    String fileType = request.getParameter("fileType");
			    String chart = request.getParameter("chart");
			    String dataHeader = request.getParameter("dataHeader");
			    
          String dataRows = request.getParameter("dataRows");
          String contentTable = request.getParameter("contentTable");
			    
			    logger.info("dataHeader: [" + dataHeader + "]");
			    logger.info("dataRows: [" + dataRows +  "]");
			    logger.info("contentTable: [" + contentTable + "]");
			    
			    // Any fileType other than "PDF", null included, gives the spreadsheet type with
			    // the name exportData.xls.
			    if ("PDF".equals(fileType)){
			      response.setContentType(CONTENT_TYPE);
			      response.setHeader("Content-Disposition", "attachment; filename=exportData.pdf" );
			      response.setHeader("filename", "exportData.pdf");
			    }else{
			      response.setContentType(CONTENT_TYPE_EXCEL);
			      response.setHeader("Content-Disposition", "attachment; filename=exportData.xls"  );
			      response.setHeader("filename", "exportData.xls");
			    }
			    
			    try{
  			      // A missing exportType throws inside the try and ends as a 500 if the response
  			      // is still uncommitted.
  			      if (exportType.equals("CHART")){
  			        // The chart comes as a data URL, so the base64 payload starts after the first
  			        // comma; without a comma, indexOf gives -1 and the whole string is decoded.
  			        String imageDataBytes = chart.substring(chart.indexOf(",")+1);
  			        ByteArrayInputStream bais = new ByteArrayInputStream(Base64.getDecoder().decode(imageDataBytes));
      						BufferedImage bImage = ImageIO.read(bais);

      						ChartExport cExport = new ChartExport();
      						cExport.exportChart(dm, out, bImage, fileType, dataHeader, dataRows, contentTable);
  			      }else{
  			        MPMExport mpmExport = new MPMExport();
      						mpmExport.exportTable(out, fileType, dataRows, contentTable);
  			      }
			    }catch(Exception e){e.printStackTrace(); if (!response.isCommitted()) response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);}
			    
			    break;
			  default:
			    logger.info("POST pathInfo:"+pathInfo);
			    // The path maps to a file in the web application, not on the classpath: "/x" reads
			    // "reports/x.prpt". A missing file gives 404.
			    InputStream is = getServletContext().getResourceAsStream("reports"+pathInfo+".prpt");
			    if (is == null) {
			      response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			      break;
			    }
			    int length;  
			    byte[] buffer = new byte[4096];  
			    try {
			      // Copies in 4096-byte chunks until read returns -1 at the end of the stream; the
			      // stream is closed even if writing fails.
			      while ((length = is.read(buffer)) > 0) {  
			        out.write(buffer, 0, length);  
			      }  
			    } finally {
			      is.close(); 
			    }
			    break;
			}
			
      out.flush();
		}else{
		  // /getReport with no further path has nothing to choose, so the request is rejected.
		  response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
	}
}
