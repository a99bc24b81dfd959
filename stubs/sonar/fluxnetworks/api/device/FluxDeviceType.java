// Stand-in for the base mod's device kinds.
package sonar.fluxnetworks.api.device;

public enum FluxDeviceType {
    PLUG,
    POINT,
    STORAGE
}
