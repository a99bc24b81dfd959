// Stand-in for the base mod's navigation tabs: only the home tab is used.
package sonar.fluxnetworks.client.gui;

public enum EnumNavigationTab {
    TAB_HOME
}
