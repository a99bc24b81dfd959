// Stand-in for the base mod's marker of devices that send network energy out.
package sonar.fluxnetworks.api.device;

public interface IFluxPoint {
}
