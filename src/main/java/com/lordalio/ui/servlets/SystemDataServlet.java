package com.lordalio.ui.servlets;

import com.lordalio.exception.InvalidArgumentException;
import com.lordalio.license.LicenseType;
import com.lordalio.sys.auth.AppUser;
import com.lordalio.sys.run.LaunchProcess;
import com.lordalio.sys.utils.StackTraceUtil;
import com.lordalio.sysitems.customer.data.CustomerDataManager;
import com.lordalio.ui.utils.UtilsServlet;
import com.lordalio.user.management.Group;
import com.lordalio.user.management.enums.GroupEnum;
import com.novell.ldap.LDAPException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

/**
 * This servlet manages all the needed data required for the System Management
 * view, sending and receiving data in JSON format.
 * 
 * 
 * @see HttpServlet
 */
@WebServlet(description = "System Management Servlet", urlPatterns = { "/system/*" })
public class SystemDataServlet extends HttpServlet {

	private static final long serialVersionUID = -8985101440617775058L;
	private static Logger logger = Logger.getLogger(SystemDataServlet.class);
	// Every reply is labelled with this type, including the plain Ko body sent when no JSON was
	// built.
	private static final String CONTENT_TYPE = "application/json";

	// doPost calls this first, before the writer is obtained or anything is written to the
	// response.
	private void setHeaders(HttpServletResponse response) {
		response.setContentType(CONTENT_TYPE);
	}

	/**
	 * @see HttpServlet#HttpServlet()
	 */
	public SystemDataServlet() {
		super();
	}

	/**
	 * Method for receiving the GET requests.
	 * 
	 * @param request servlet request
	 * @param response servlet response
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// GET is served exactly as POST, so every action, including those that change data, can be
		// reached with either method.
		doPost(request, response);
	}

	/**
	 * Method for receiving the POST requests.
	 * 
	 * @param request servlet request
	 * @param response servlet response
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		setHeaders(response);

		// getSession() creates a session if none exists, so a caller without a login gets a null
		// AppUser here rather than no session.
		AppUser appUser = (AppUser) request.getSession().getAttribute("appuser");

		PrintWriter pw = response.getWriter();
		CustomerDataManager dm = null;
		// Get the path info.
		String pathInfo = request.getPathInfo();
		if(appUser!=null) {
			// dm serves the session user's own customer; the list and plant actions read from it,
			// while customer and user writes go through the master data manager.
			dm = LaunchProcess.getCustomerDataManagerBySysItem(appUser);
		}

		// data stays null when an action builds no JSON, for example an unknown path or
		// /changePlantsList, and the reply then becomes the bare text Ko.
		String data = null;
		JSONObject obj = new JSONObject();

		// String.valueOf turns a missing path info into the text "null", so a request to /system
		// itself falls through to default instead of throwing in the switch.
		switch (String.valueOf(pathInfo)) {
		case "/getCustomerList":
			try {
				// Root is recognised by a group code equal to the ROOT constant's name; any other
				// group gets Ko with error.default instead of the list.
				if (appUser.getGroup().getCode().equals(GroupEnum.ROOT.name())) {
					// Return the customer list
					obj.put("customerList", LaunchProcess.getMemoryMgr().getCustomersList());
					// If the memory manager is not loaded yet, the list is fetched again and a
					// wait message is added under exceptionMessage; result is not set, so the
					// reply is not marked Ko.
					if (!LaunchProcess.getMemoryMgr().isLoaded()) {
						obj.put("customerList", LaunchProcess.getMemoryMgr().getCustomersList());
						obj.put("exceptionMessage", "System is not loaded yet. Please wait");

					}
				} else {
					obj.put("result", "Ko");
					obj.put("msgError", "error.default");
				}
				data = obj.toString();
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("exceptionMessage", e.getMessage());
				data = obj.toString();
			}
			break;
		case "/getHardwareCode":
			// The same generated hardware code is also returned by /getUserList.
			obj.put("hardwareCode", LaunchProcess.getLicenseManager().getGeneratedHardwareCode());
			data = obj.toString();
			break;

		case "/addCustomer":
			// Validate the data.
			try {
				// checkRoot throws for non-root callers; the catch below answers Ko with
				// error.default and no customer is created.
				checkRoot(appUser);

				String companyName = request.getParameter("companyName");
				if ((companyName == null) || (companyName.trim().isEmpty())) {
					obj.put("result", "Ko");
					obj.put("msgError", "error.mustfillname");
					data = obj.toString();
					// break leaves the switch from inside the try and skips the shared data
					// assignment after the catch, which is why data is set just before it.
					break;
				}
				String companyAddress = request.getParameter("address");
				String companyCountry = request.getParameter("country");
				String companyCurrency = request.getParameter("currency");
				String enabledStr = request.getParameter("enabled");
				
				String dbServer=request.getParameter("dbServer");
				if((dbServer==null)|| (dbServer.trim().isEmpty())) {
					obj.put("result", "Ko");
					obj.put("msgError", "error.mustfilldbserver");
					data = obj.toString();
					break;
				}
				
				String dbUrl=request.getParameter("dbUrl");
				
				if((dbUrl==null)|| (dbUrl.trim().isEmpty())) {
					obj.put("result", "Ko");
					obj.put("msgError", "error.mustfilldburl");
					data = obj.toString();
					break;
				}
				
				// Each numeric setting falls back to 0 when its parameter is missing or not an
				// integer, because Integer.valueOf throws NumberFormatException for null or bad
				// text and the empty catch swallows it. For example reloadPeriodMin=15 gives 15,
				// while reloadPeriodMin=x or " 15" gives 0.
				int reloadPeriodMin = 0;
				
				try {
					reloadPeriodMin = Integer.valueOf(request.getParameter("reloadPeriodMin"));
				}catch(Exception e) {}
				

				int maxLoadedFullReadingsByAsset = 0;
				
				try {
					maxLoadedFullReadingsByAsset = Integer.valueOf(request.getParameter("maxLoadedFullReadingsByAsset"));
				}catch(Exception e) {}
				
				
				int maxLoadedReadingsByAsset = 0;
				
				try {
					maxLoadedReadingsByAsset = Integer.valueOf(request.getParameter("maxLoadedReadingsByAsset"));
					
				}catch(Exception e) {}
				
				int minsAllowedInMemoryExceedingConf = 0;
				try {
					minsAllowedInMemoryExceedingConf = Integer.valueOf(request.getParameter("minsAllowedInMemoryExceedingConf"));
				}catch(Exception e) {}
				
	
				int dbMaxConnections = 0;
				try {
					dbMaxConnections = Integer.valueOf(request.getParameter("dbMaxConnections"));
				}catch(Exception e) {}
				
				// enabled is true only for the exact text true; TRUE or 1 give false. The
				// parameter is required: a missing one throws here and the catch answers Ko with
				// error.default.
				boolean enabled = enabledStr.equals("true");

				// Get the context.
				ServletContext servletContext = request.getServletContext();
				// getRealPath can return null when the web app is not deployed from an unpacked
				// directory; the path is passed to createCustomer with the form values.
				String dirPath = servletContext.getRealPath("./res");
				// Insert data into the master db
				obj = LaunchProcess.getDataManagerMaster().createCustomer(companyName, companyAddress, companyCountry, companyCurrency, dbServer, dbUrl, enabled, dirPath, reloadPeriodMin, maxLoadedFullReadingsByAsset, maxLoadedReadingsByAsset, minsAllowedInMemoryExceedingConf, dbMaxConnections);

			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError", "error.default");
			}

			// Both the object returned by createCustomer and the error object built in the catch
			// are serialised here.
			data = obj.toString();
			break;

		case "/modifyCustomer":

			try {
				checkRoot(appUser);
				// customerId has no default, so a missing or non-numeric id throws, and this
				// action's catch reports the exception text under exceptionMessage rather than a
				// msgError key.
				int customerId = Integer.valueOf(request.getParameter("customerId"));

				String companyName = request.getParameter("companyName");
				if ((companyName == null) || (companyName.trim().isEmpty())) {
					obj.put("result", "Ko");
					obj.put("msgError", "error.mustfillname");
					data = obj.toString();
					break;
				}
				String companyAddress = request.getParameter("address");
				String companyCountry = request.getParameter("country");
				String companyCurrency = request.getParameter("currency");
				String enabledStr = request.getParameter("enabled");
				// The numeric settings use the same fallback to 0 as /addCustomer; the database
				// server and URL are not read here, so updateCustomer receives no connection
				// settings.
				int reloadPeriodMin = 0;
				try {
					reloadPeriodMin = Integer.valueOf(request.getParameter("reloadPeriodMin"));

				}catch(Exception e) {}
				
				int maxLoadedFullReadingsByAsset = 0;
				try {
					maxLoadedFullReadingsByAsset = Integer.valueOf(request.getParameter("maxLoadedFullReadingsByAsset"));

				}catch(Exception e) {}
				
				int maxLoadedReadingsByAsset = 0;
				try {
					maxLoadedReadingsByAsset = Integer.valueOf(request.getParameter("maxLoadedReadingsByAsset"));

				}catch(Exception e) {}
				
				int minsAllowedInMemoryExceedingConf = 0;
				try {
					minsAllowedInMemoryExceedingConf = Integer.valueOf(request.getParameter("minsAllowedInMemoryExceedingConf"));

				}catch(Exception e) {}
				
	
				int dbMaxConnections = 0;
				try {
					dbMaxConnections = Integer.valueOf(request.getParameter("dbMaxConnections"));

				}catch(Exception e) {}
				

				// Same rule as in /addCustomer: only the exact text true enables the customer, and
				// a missing parameter throws into the catch.
				boolean enabled = enabledStr.equals("true");
				obj = LaunchProcess.getDataManagerMaster().updateCustomer(customerId, companyName, companyAddress, companyCountry, companyCurrency, enabled, reloadPeriodMin , maxLoadedFullReadingsByAsset, maxLoadedReadingsByAsset, minsAllowedInMemoryExceedingConf, dbMaxConnections);

			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("exceptionMessage", e.getMessage());

			}

			data = obj.toString();

			break;

		case "/removeCustomer":

			try {
				checkRoot(appUser);
				int customerId = UtilsServlet.getIntegerValueOf(request.getParameter("customerId"));
				// The manager's reply object replaces obj, so whatever result it carries is sent
				// unchanged.
				obj = LaunchProcess.getDataManagerMaster().removeCustomer(customerId);
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("exceptionMessage", e.getMessage());

			}
			data = obj.toString();
			break;

		case "/getUserList":

			// The user list comes from the session user's customer and is sent together with the
			// generated hardware code.
			obj.put("userList", dm.getFullUsersJSon());
			obj.put("hardwareCode", LaunchProcess.getLicenseManager().getGeneratedHardwareCode());
			data = obj.toString();
			break;

		case "/addUser":
			try {

				String userUsername = request.getParameter("userUsername");
				if ((userUsername == null) || (userUsername.trim().isEmpty())) {
					obj.put("result", "Ko");
					obj.put("msgError", "error.mustfillusername");
					data = obj.toString();
					break;
				}

				String userFirstname = request.getParameter("userFirstname");
				String userSurname1 = request.getParameter("userSurname1");
				String userSurname2 = request.getParameter("userSurname2");
				String userMobile = request.getParameter("userMobile");
				String userEmail = request.getParameter("userEmail");
				String password = request.getParameter("password");
				String timezone = request.getParameter("timezone");
				String language = request.getParameter("userLanguage");
				// A missing group maps to -1 and is refused with error.mustfilluserrole, as is an
				// explicit group=-1; a non-numeric value throws NumberFormatException and reaches
				// the catch.
				int group = (request.getParameter("group") == null) ? -1 : Integer.parseInt(request.getParameter("group"));
				if (group == -1) {
					obj.put("result", "Ko");
					obj.put("msgError", "error.mustfilluserrole");
					data = obj.toString();
					break;
				}
				// The group id is looked up in the customer's group map; only a root group
				// requires a root caller, and an id missing from the map gives null, which isRoot
				// treats as not root.
				if (isRoot(dm.getCustomerDataContainer().getUserManagementGroupMap().get(group))) {
					checkRoot(appUser);
				}
				// The three license values default to -1 when absent; validateUserLicense decides
				// whether the combination is accepted, and false yields error.license.add.
				long licenseSerialNo = (request.getParameter("licenseSerialNo") == null) ? -1L : Long.parseLong(request.getParameter("licenseSerialNo"));
				int hardwareCode = (request.getParameter("hardwareCode") == null) ? -1 : Integer.parseInt(request.getParameter("hardwareCode"));
				long licenseActivationCode = (request.getParameter("licenseActivationCode") == null) ? -1L : Long.parseLong(request.getParameter("licenseActivationCode"));

				boolean licenseValid = LaunchProcess.getLicenseManager().validateUserLicense(licenseSerialNo, hardwareCode, licenseActivationCode);
				if (licenseValid) {
					LicenseType licenseType;
					// The license type stored with the user depends only on whether the process
					// runs as the cloud variant.
					if (LaunchProcess.isCloudVersion()) {
						licenseType = LicenseType.appUAS4CloudUser;
					} else {
						licenseType = LicenseType.appUAS4LocalServerUser;
					}

					// The user is created under the caller's own customer id; a false return is
					// logged and answered with error.license.exist.
					boolean successInsertUser = LaunchProcess.getDataManagerMaster().insertUser(appUser.getCustomerId(), userUsername, userFirstname, userSurname1, userSurname2, userMobile,
							userEmail, timezone, language, password, group, licenseType, licenseSerialNo, hardwareCode, licenseActivationCode);
					if (successInsertUser) {

						obj.put("result", "Ok");
						// The submitted password is sent back in the reply under newPassword.
						obj.put("newPassword", password);
					} else {
						logger.error("The license already exists");
						obj.put("result", "Ko");
						obj.put("msgError", "error.license.exist");

					}
				} else {
					obj.put("result", "Ko");
					obj.put("msgError", "error.license.add");

				}

			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("exceptionMessage", e.getMessage());
			}
			data = obj.toString();
			break;
		case "/modifyUser":
			try {

				int userId = UtilsServlet.getIntegerValueOf(request.getParameter("userId"));
				String userUserName = request.getParameter("userUsername");
				if ((userUserName == null) || (userUserName.trim().isEmpty())) {
					obj.put("result", "Ko");
					obj.put("msgError", "error.mustfillusername");
					data = obj.toString();
					break;
				}
				String userFirstname = request.getParameter("userFirstname");
				String userSurname1 = request.getParameter("userSurname1");
				String userSurname2 = request.getParameter("userSurname2");
				String userMobile = request.getParameter("userMobile");
				String userEmail = request.getParameter("userEmail");
				String password = request.getParameter("password");
				int group = (request.getParameter("group") == null) ? -1 : Integer.parseInt(request.getParameter("group"));
				if (group == -1) {
					obj.put("result", "Ko");
					obj.put("msgError", "error.mustfilluserrole");
					data = obj.toString();
					break;
				}
				if (isRoot(dm.getCustomerDataContainer().getUserManagementGroupMap().get(group))) {
					checkRoot(appUser);
				}

				// An empty or missing language becomes en, whereas /addUser passes userLanguage
				// through unchanged.
				String userLanguage = request.getParameter("userLanguage");
				if ((userLanguage == null) || (userLanguage.trim().isEmpty())) {
					userLanguage = "en";
				}
				String timezone = request.getParameter("timezone");
				// updateUser reports through a string, and anything other than exactly Ok is
				// answered with Ko and error.default.
				String result = LaunchProcess.getDataManagerMaster().updateUser(userId, appUser.getCustomerId(), userUserName, userFirstname, userSurname1, userSurname2, userMobile, userEmail, timezone,
						userLanguage, password, group);

				if (!result.equals("Ok")) {
					obj.put("result", "Ko");
					obj.put("msgError", "error.default");
				} else {

					obj.put("result", "Ok");

				}

			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("exceptionMessage", e.getMessage());
			}
			data = obj.toString();

			break;

		case "/removeUser":
			// The raw userId parameter is logged before parsing, so malformed ids also appear in
			// the log.
			logger.info("Remove Id: " + request.getParameter("userId"));

			try {
				int userId = UtilsServlet.getIntegerValueOf(request.getParameter("userId"));
				// Removal is scoped by the caller's customer id together with the user id; false
				// becomes Ko with error.default.
				if (LaunchProcess.getDataManagerMaster().removeUser(appUser.getCustomerId(), userId)) {

					obj.put("result", "Ok");
				} else {
					obj.put("result", "Ko");
					obj.put("msgError", "error.default");

				}
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("exceptionMessage", e.getMessage());
			}
			data = obj.toString();

			break;

		case "/changePwd":
			try {
				String pwd = request.getParameter("pwd");
				// The password change applies to the session user only; no user id is read from
				// the request.
				String result = changePwd(appUser, pwd);
				if (!result.equals("Ok")) {
					obj.put("result", "Ko");
					obj.put("msgError", "error.default");
				} else {

					obj.put("result", "Ok");

				}

			} catch (LDAPException e) {

				// LDAP error text can span several lines and only the last one is sent. For
				// example "code 19\nPassword too short" sends Password too short. Without an LDAP
				// message the general message is used, and a null one becomes the text null.
				String[] lines = (e.getLDAPErrorMessage() == null ? String.valueOf(e.getMessage()) : e.getLDAPErrorMessage()).split("\n");
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("exceptionMessage", lines[lines.length - 1]);
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("exceptionMessage", e.getMessage());
			}

			data = obj.toString();
			break;

		case "/changePlantsList":

			break;

		case "/getPlantList":

			// Plants come from the session user's own customer manager.
			obj.put("plantList", dm.getPlantManager().listAllJson());
			data = obj.toString();
			break;

		case "/addPlant":

			try {
				// The plant helpers write their outcome into obj in place instead of returning a
				// reply, and the catch adds Ko and the exception text to that same object.
				addPlant(request, obj, dm);
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("exceptionMessage", e.getMessage());

			}
			data = obj.toString();
			break;

		case "/modifyPlant":
			try {
				modifyPlant(request, obj, dm);

			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("exceptionMessage", e.getMessage());

			}
			data = obj.toString();
			break;

		case "/removePlant":
			try {
				removePlant(request, obj, dm);

			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("exceptionMessage", e.getMessage());
			}

			data = obj.toString();
			break;
		case "/getPlantsListByCustomer":
			try {
				int customerId = UtilsServlet.getIntegerValueOf(request.getParameter("customerId"));
				// Callers may list their own customer's plants; any other customer id requires
				// root. An id absent from the in-memory customer map makes get return null, the
				// chained call throws, and the catch answers Ko.
				if (customerId != appUser.getCustomerId()) {
					checkRoot(appUser);
				}
				// The plant JSON is stored in its string form, so the client receives it as a JSON
				// string nested inside the reply rather than as an array.
				obj.put("plantsListByCustomer", LaunchProcess.getMemoryMgr().getId2CustomerMap().get(customerId).getCustomerDataManager().getPlantManager().listAllJson().toString());
				data = obj.toString();
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError", "error.default");
				data = obj.toString();
			}
			break;
		case "/getUsersListByCustomer":
			try {
				int customerId = UtilsServlet.getIntegerValueOf(request.getParameter("customerId"));
				if (customerId != appUser.getCustomerId()) {
					checkRoot(appUser);
				}
				// As with the plant listing, the users are stored as a string, and a customer
				// other than the caller's own requires root.
				obj.put("usersListByCustomer", LaunchProcess.getMemoryMgr().getId2CustomerMap().get(customerId).getCustomerDataManager().getUsersJSon().toString());
				data = obj.toString();
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError", "error.default");
				data = obj.toString();
			}
			break;
		case "/getPlantsListByUser":
			try {
				// Same data as /getPlantList, but under the key getPlantsListByUser and with
				// failures mapped to error.default.
				obj.put("getPlantsListByUser", dm.getPlantManager().listAllJson());
				data = obj.toString();
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError", "error.default");
				data = obj.toString();
			}
			break;
		case "/getUsersListByPlant":
			try {
				int plantId = UtilsServlet.getIntegerValueOf(request.getParameter("plantId"));
				// Lists the users tied to the given plant within the session user's customer.
				obj.put("usersListByPlant", dm.getUsersByPlantIdJSon(plantId));
				data = obj.toString();
			} catch (Exception e) {
				logger.error(StackTraceUtil.getStackTrace(e));
				obj.put("result", "Ko");
				obj.put("msgError", "error.default");
				data = obj.toString();
			}
			break;

		default:

			break;
		}

		// Actions that ended without JSON, including unknown paths, answer with the plain text Ko
		// under the JSON content type.
		if (data == null) {
			pw.write("Ko");
		} else {
			pw.write(data);
		}

		pw.flush();
	}

	// Checks that a plant name was given, then inserts the plant through the session customer's
	// plant manager. The tag id passes through UtilsServlet.getTagIdGenerate, and active defaults
	// to true when absent; otherwise Boolean.parseBoolean makes any value but true (case ignored)
	// false. createdBy is read again from the session user, and a null result from insert means
	// failure.
	private void addPlant(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) throws InvalidArgumentException, SQLException, NamingException {
		String plantName = request.getParameter("plantName");
		if ((plantName == null) || (plantName.trim().isEmpty())) {
			obj.put("result", "Ko");
			obj.put("msgError", "error.mustfillname");
			return;
		}
		String plantAddress = request.getParameter("plantAddress");
		String plantCountry = request.getParameter("plantCountry");
		String tagId = UtilsServlet.getTagIdGenerate(request.getParameter("tagId"));
		boolean active = (request.getParameter("active") == null) ? true : Boolean.parseBoolean(request.getParameter("active"));
		int createdBy = ((AppUser) request.getSession().getAttribute("appuser")).getId();
		long createdDate = System.currentTimeMillis();
		JSONObject plant = dm.getPlantManager().insert(plantName, plantAddress, plantCountry, tagId, active, createdBy, createdDate);
		if (plant == null) {
			obj.put("result", "Ko");
			obj.put("msgError", "error.default");
		} else {
			obj.put("result", "Ok");
			obj.put("plant", plant);
		}
	}

	// Unlike addPlant, it does not check the name and reads the tag from plantTagId, passing it on
	// unchanged. active has the same default as in addPlant, and a null result from update is
	// likewise answered with Ko and error.default.
	private void modifyPlant(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) throws UnsupportedEncodingException, SQLException, NamingException, InvalidArgumentException {
		int plantId = UtilsServlet.getIntegerValueOf(request.getParameter("plantId"));
		String plantName = request.getParameter("plantName");
		String plantAddress = request.getParameter("plantAddress");
		String plantCountry = request.getParameter("plantCountry");
		String tagId = request.getParameter("plantTagId");
		boolean active = (request.getParameter("active") == null) ? true : Boolean.parseBoolean(request.getParameter("active"));
		Integer updatedBy = ((AppUser) request.getSession().getAttribute("appuser")).getId();
		Long updatedDate = System.currentTimeMillis();
		JSONObject plant = dm.getPlantManager().update(plantId, plantName, plantAddress, plantCountry, tagId, active, updatedBy, updatedDate);
		if (plant == null) {
			obj.put("result", "Ko");
			obj.put("msgError", "error.default");
		} else {
			obj.put("result", "Ok");
			obj.put("plant", plant);
		}
	}

	// The plant manager returns Ok on success; any other text is forwarded unchanged as msgError.
	private void removePlant(HttpServletRequest request, JSONObject obj, CustomerDataManager dm) throws NamingException, SQLException {
		int plantId = UtilsServlet.getIntegerValueOf(request.getParameter("plantId"));
		String ret = dm.getPlantManager().remove(plantId);
		if (ret.equals("Ok")) {
			obj.put("result", "Ok");
		} else {
			obj.put("result", "Ko");
			obj.put("msgError", ret);
		}
	}

	// A null group counts as not root, and the code comparison is exact and case-sensitive against
	// the ROOT constant's name.
	private static boolean isRoot(Group group) {
		return group != null && group.getCode().equals(GroupEnum.ROOT.name());
	}

	/** Customers, the users and plants of another customer, and the root group are root's alone. */
	private static void checkRoot(AppUser appUser) throws InvalidArgumentException {
		// Refusal is by exception, so callers need no return check. A null user is refused too,
		// which closes every action that starts with checkRoot to callers without a session login.
		if (appUser == null || !isRoot(appUser.getGroup())) {
			throw new InvalidArgumentException("Only root may do this", "error.default");
		}
	}

	// Writes the new password first through the master data manager, then into the customer's own
	// database for the same user id, so if the second write throws the first has already been
	// made. Returns Ok whenever both calls return; failures surface as exceptions, which
	// /changePwd answers with Ko.
	public String changePwd(AppUser appUser, String newPassword) throws Exception {

		LaunchProcess.getDataManagerMaster().updateUserPasswordUncrypted(appUser.getId(), appUser.getUserName(), newPassword);
		CustomerDataManager cdm = LaunchProcess.getCustomerDataManagerBySysItem(appUser);
		cdm.getCustomerDBManager().updateUserPasswordUncrypted(appUser.getId(), newPassword);
		return "Ok";

	}

}
