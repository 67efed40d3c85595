/*
 * Defines what each fetcher call is given: every call sees the connector config, the job run and
 * the request. Start calls also see the parser config, the previous run's config and the exclusive
 * flag, and fetch calls see the phase and the input to process. The default classes store these
 * values as given. The start and fetch variants extend the stop variant to reuse its three shared
 * fields, so every default start or fetch context is also a StopContext, and code that tells them
 * apart with instanceof must test StartContext or FetchContext first.
 */
package com.ixsadex.fusion.connector.plugin.api.fetcher.context;

import com.ixsadex.fusion.connector.plugin.api.RequestInfo;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.fetcher.Phase;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;
import com.ixsadex.fusion.connector.plugin.api.job.JobRunInfo;
import com.ixsadex.fusion.connector.plugin.parsing.ParserConfigContainer;

/**
 * What a fetcher call gets to know: the configuration, the job run and the request it answers.
 */
public interface FetcherContext {

  /**
   * Raw ConnectorConfig type, so properties() comes back as a plain Model and callers must cast it
   * to the connector's own model.
   */
  ConnectorConfig getConnectorConfig();

  JobRunInfo getJobRunInfo();

  RequestInfo getRequestInfo();

  interface StartContext extends FetcherContext {

    ParserConfigContainer getParserConfig();

    /**
     * The configuration of the previous job run, or null if there was none.
     */
    ConnectorConfig getLastUsedConfig();

    /**
     * Whether this plugin instance is the one that runs the job-wide start work.
     */
    boolean isExclusiveExecution();
  }

  interface FetchContext extends FetcherContext {

    Phase getPhase();

    FetchInput getFetchInput();
  }

  interface StopContext extends FetcherContext {
  }

  class DefaultStopContext implements StopContext {

    private final ConnectorConfig connectorConfig;
    private final JobRunInfo jobRunInfo;
    private final RequestInfo requestInfo;

    /**
     * No argument is checked, so null values pass straight through to the getters.
     */
    public DefaultStopContext(ConnectorConfig connectorConfig, JobRunInfo jobRunInfo, RequestInfo requestInfo) {
      this.connectorConfig = connectorConfig;
      this.jobRunInfo = jobRunInfo;
      this.requestInfo = requestInfo;
    }

    @Override
    public ConnectorConfig getConnectorConfig() {
      return connectorConfig;
    }

    @Override
    public JobRunInfo getJobRunInfo() {
      return jobRunInfo;
    }

    @Override
    public RequestInfo getRequestInfo() {
      return requestInfo;
    }
  }

  class DefaultStartContext extends DefaultStopContext implements StartContext {

    private final ParserConfigContainer parserConfig;
    private final ConnectorConfig lastUsedConfig;
    private final boolean exclusiveExecution;

    /**
     * The first three arguments fill the shared base fields; the last three apply only to start
     * calls.
     */
    public DefaultStartContext(ConnectorConfig connectorConfig, JobRunInfo jobRunInfo, RequestInfo requestInfo,
                               ParserConfigContainer parserConfig, ConnectorConfig lastUsedConfig, boolean exclusiveExecution) {
      super(connectorConfig, jobRunInfo, requestInfo);
      this.parserConfig = parserConfig;
      this.lastUsedConfig = lastUsedConfig;
      this.exclusiveExecution = exclusiveExecution;
    }

    @Override
    public ParserConfigContainer getParserConfig() {
      return parserConfig;
    }

    @Override
    public ConnectorConfig getLastUsedConfig() {
      return lastUsedConfig;
    }

    @Override
    public boolean isExclusiveExecution() {
      return exclusiveExecution;
    }
  }

  class DefaultFetchContext extends DefaultStopContext implements FetchContext {

    private final Phase phase;
    private final FetchInput fetchInput;

    /**
     * Phase and fetchInput describe the single item this call processes; both are stored without
     * checks.
     */
    public DefaultFetchContext(ConnectorConfig connectorConfig, JobRunInfo jobRunInfo, RequestInfo requestInfo,
                               Phase phase, FetchInput fetchInput) {
      super(connectorConfig, jobRunInfo, requestInfo);
      this.phase = phase;
      this.fetchInput = fetchInput;
    }

    @Override
    public Phase getPhase() {
      return phase;
    }

    @Override
    public FetchInput getFetchInput() {
      return fetchInput;
    }
  }
}
