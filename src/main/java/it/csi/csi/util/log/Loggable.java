package it.csi.csi.util.log;

/** Componente che registra i suoi log nel contesto dell'applicazione che lo usa. */
public interface Loggable {

  String getAppContextName();

  void setAppContextName(String acn);
}
