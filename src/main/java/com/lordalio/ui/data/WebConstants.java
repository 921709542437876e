/*
 * Holds the application titles and names, plus a fixed menu tree built from static MenuOption
 * objects. The field initializers create every option. The static block then runs once at class
 * load, after those initializers, and attaches children to their group heads and disables some
 * report entries. MenuOption.toString turns any node and its whole subtree into a JSON-shaped
 * string.
 */
package com.lordalio.ui.data;

import java.util.ArrayList;
import java.util.List;

public class WebConstants {
	
	/**
	 * The values 0 to 2 line up with the three entries in each array below, so APP_NAME[AIR_APP]
	 * is "airPodium" and APP_NAME[PDM_APP] is "lordaLio".
	 */
	public static final int SDT_APP = 0;
	public static final int AIR_APP = 1;
	public static final int PDM_APP = 2;
	/**
	 * The array reference is final, but its elements can still be reassigned by any caller.
	 */
	public static final String[] APP_TITLES = {	"Ultranalysis Suite 4.0 - SDT Ultrasound Solutions - Hear More", 
			 									"asset health information solution",
			 									"asset health information solution"
											  };
	
	public static final String[] APP_LOGOSPAN = { "Ultrasound Solutions",
												   "airPdM",
												   "lordaLio"
												 };
	
	public static final String[] APP_NAME = { "Ultrasound Solutions",
			   								   "airPodium",
			   								   "lordaLio"
											};
	
	//MENU
	public static MenuOption changePassword = new MenuOption("CHANGE_PWD","Change Password");
	/**
	 * These options are shared, mutable static objects, so calling setDisabled or add on one
	 * changes it for every later reader in the JVM.
	 */
	public static MenuOption closeSession = new MenuOption("CLOSE_SESSION","Close Session");
	public static MenuOption general = new MenuOption("GENERAL","General");
	/**
	 * The third argument sets the icon; options built without it keep the default empty icon.
	 */
	public static MenuOption dataa = new MenuOption("DATAA","Data Analysis", "iclupa3");
	
	/**
	 * Group heads such as this one get their children only in the static block below.
	 */
	public static MenuOption devices = new MenuOption("MENU_DEV","Device Management","icexport3");
	public static MenuOption datacollectors = new MenuOption("DEVICE_M","Data Collectors");
	public static MenuOption connecteddev = new MenuOption("DEVICE_C","Connected Devices");
	
	public static MenuOption system = new MenuOption("SYSTEM","System Management");
	public static MenuOption customers = new MenuOption("CUSTOMERS","Customers", "spinner");
	public static MenuOption plants = new MenuOption("PLANTS","Plants", "home");
	public static MenuOption users = new MenuOption("USERS","Users", "user-1");
	
	public static MenuOption reports = new MenuOption("MENU_REP","Reports","icreports3");
	public static MenuOption tree_report = new MenuOption("REPORTS_TREE","Tree Structure");
	public static MenuOption alarm_report = new MenuOption("REPORTS_ALARM","Alarms");
	public static MenuOption survey_report = new MenuOption("REPORTS_SURVEYS","Surveys");
	public static MenuOption missed_collections = new MenuOption("REPORTS_MISSED","Missed Collections");
	public static MenuOption measurements_report = new MenuOption("REPORTS_MEASUREMENTS","Measurement Details");
	public static MenuOption event_report = new MenuOption("REPORTS_EVENT","Surveys");
	
	public static MenuOption assetmgmt = new MenuOption("MENU_ASSET","Asset Management","cog");
	public static MenuOption assetclass = new MenuOption("MANT_AL","Asset Classes");
	public static MenuOption assetcat = new MenuOption("MANT_AC","Asset Categories");
	public static MenuOption assettype = new MenuOption("MANT_AT","Asset Types");
	public static MenuOption assetgroup = new MenuOption("MANT_AG","Asset Groups");
	public static MenuOption assets = new MenuOption("MANT_AS","Assets");
	public static MenuOption assetsurvey = new MenuOption("MANT_SUR","Surveys");
	
	public static MenuOption mastermgmt = new MenuOption("MENU_BASIC","Basic Management", "cog-alt"); 
	public static MenuOption manufacturers = new MenuOption("MANT_MA","Manufacturers");
	public static MenuOption suppliers = new MenuOption("MANT_SU","Suppliers");
	public static MenuOption models = new MenuOption("MANT_MO","Models");
	public static MenuOption datacolltypes = new MenuOption("MANT_RT","Data Collector Types");
	public static MenuOption sensormodels = new MenuOption("MANT_SM","Sensor Models");
	public static MenuOption locations = new MenuOption("MANT_LO","Locations");
	public static MenuOption technologies = new MenuOption("MANT_TC","Technologies");
	
	public static MenuOption refermgmt = new MenuOption("MENU_BASIC2","Reference Management", "wrench");
	public static MenuOption periodicities = new MenuOption("MANT_P","Periodicity Types");
	public static MenuOption frequencies = new MenuOption("MANT_CF","Characteristic Frequencies");
	public static MenuOption techniques = new MenuOption("MANT_TE","Techniques");
	public static MenuOption magnitudes = new MenuOption("MANT_MG","Magnitudes");
	public static MenuOption unitmeasurement = new MenuOption("MANT_UM","Units of measurement");
	public static MenuOption bearings = new MenuOption("MANT_BE","Bearings");
	public static MenuOption pom = new MenuOption("MANT_PM","Points of measure");
	public static MenuOption som = new MenuOption("MANT_SE","System of measurement");
	public static MenuOption somgmt = new MenuOption("MANT_SY","System of Management");
	
	public static MenuOption survey = new MenuOption("MENU_SURVEY","Survey Management", "iccalendar3");
	public static MenuOption survey_calendar = new MenuOption("SURVEY_CALENDAR","Schedule");
	public static MenuOption survey_routes = new MenuOption("SURVEY_ROUTES","Routes");
	public static MenuOption survey_operators = new MenuOption("SURVEY_OPERATORS","Operators");
	public static MenuOption survey_quest = new MenuOption("SURVEY_QUEST","Questionnaires");
	public static MenuOption survey_list = new MenuOption("LIST_SURVEYS","Surveys");
	
	static {

		// add returns the same option, which allows chaining, and the call order sets submenu
		// order; assetmgmt, for example, lists Asset Categories before Asset Classes.
		devices.add(datacollectors).add(connecteddev);
		
		survey.add(survey_calendar).add(survey_list);
		
		reports.add(tree_report).add(alarm_report).add(survey_report).add(missed_collections)
			   .add(measurements_report).add(event_report);
		
		assetmgmt.add(assetcat).add(assetclass).add(assettype).add(assetgroup)
				 .add(assets).add(assetsurvey);
		
		// Suppliers and technologies are declared above but not attached here, just as customers,
		// routes, operators, questionnaires and three reference options are not attached anywhere
		// in this block.
		mastermgmt
			.add(manufacturers)
			.add(models)
			.add(datacolltypes)
			.add(sensormodels)
			.add(locations);
		
		refermgmt
			.add(periodicities).add(frequencies).add(techniques)
			.add(magnitudes).add(unitmeasurement).add(bearings);
		
		system.add(plants).add(users);
		
		
		// These options stay in the reports submenu; the flag only adds "disabled": true to their
		// toString output.
		alarm_report.setDisabled(true);
		survey_report.setDisabled(true);
		missed_collections.setDisabled(true);
		measurements_report.setDisabled(true);
		event_report.setDisabled(true);
	}
	
	/**
	 * A menu node with an id, a display name, an icon, a disabled flag and an optional ordered
	 * list of child nodes.
	 */
	public static class MenuOption {
		private String id;
		private String name;
		/**
		 * Defaults to empty so that toString prints "icon": "" rather than null.
		 */
		private String icon = "";
		private boolean disabled = false;
		/**
		 * Stays null until the first add; toString checks for null to leave out the "submenu" key
		 * entirely.
		 */
		List<MenuOption> submenu = null;
		

		public MenuOption(String id, String name) {
			super();
			setId(id);
			setName(name);
		}
		
		
		
		public MenuOption(String id, String name, String icon) {
			this(id, name);
			setIcon(icon);
		}



		public String getId() {
			return id;
		}



		public void setId(String id) {
			this.id = id;
		}



		public String getName() {
			return name;
		}



		public void setName(String name) {
			this.name = name;
		}
		
		public String getIcon() {
			return icon;
		}



		public void setIcon(String icon) {
			this.icon = icon;
		}



		/**
		 * Creates the list lazily and allows duplicates. Adding a node under its own descendant
		 * would make toString recurse without end.
		 */
		public MenuOption add(MenuOption suboption) {
			if (submenu == null) {
				submenu = new ArrayList<MenuOption>();
			}
			submenu.add(suboption);
			return this;
		}

		/**
		 * There is no getter, so only toString and copy read this flag.
		 */
		public void setDisabled(boolean flag) {
			disabled = flag;
			
		}
		
		/**
		 * Builds the text by concatenation and inserts values as they are. For example, ("A","B")
		 * gives { "id": "A", "name": "B", "icon": ""}, and a parent with two children gives ...,
		 * "submenu": [ {..}, {..} ] }.
		 */
		public String toString() {
			String res = "{ \"id\": \"" + id + "\", \"name\": \"" + name + "\", \"icon\": \"" + icon + "\"";
			if (disabled) {
				res += ", \"disabled\": true ";
			}
			if (submenu != null) {
				// Puts ", " only between items, never before the first one.
				boolean isFirst = true;
				res += ", \"submenu\": [ ";
				for(MenuOption m : submenu) {
					if (!isFirst) {
						res += ", ";
					}
					res += m.toString();
					isFirst = false;
				}
				res += " ] ";
			}
			res += "}";
			return res;
		}
		
		/**
		 * Makes a new node with its own submenu list, but that list holds the same child objects.
		 * Adding to the copy leaves the original alone, while disabling a child affects both.
		 */
		public MenuOption copy (){
			MenuOption newobj = new MenuOption(id, name, icon);
			newobj.setDisabled(disabled);
			if (submenu != null) {
				for(MenuOption m : submenu) {
					newobj.add(m);
				}
			}
			return newobj;
		}
	}
	
}
