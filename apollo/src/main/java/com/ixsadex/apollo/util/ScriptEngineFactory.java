package com.ixsadex.apollo.util;

import javax.script.Compilable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

/**
 * Gives new JavaScript engines (an engine is not shared between threads).
 */
public class ScriptEngineFactory {

  private static final String[] NAMES = {"nashorn", "javascript", "js"};
  private static final ScriptEngineManager MANAGER = new ScriptEngineManager();

  private ScriptEngineFactory() {
  }

  /** @throws IllegalStateException if no JavaScript engine is on the classpath */
  public static ScriptEngine get() {
    for (String name : NAMES) {
      ScriptEngine engine = MANAGER.getEngineByName(name);
      if (engine != null) {
        return engine;
      }
    }
    throw new IllegalStateException("No JavaScript script engine is available");
  }

  public static boolean isCompilable() {
    return get() instanceof Compilable;
  }
}
