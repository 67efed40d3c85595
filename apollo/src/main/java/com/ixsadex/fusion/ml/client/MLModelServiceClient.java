/*
 * Wraps a gRPC channel and its blocking model-service stub to run predictions, list models, report
 * channel state and close the channel. Failed predict calls surface as the two checked exceptions,
 * split by status code, while a failed model listing is rethrown as an unchecked exception. The
 * deprecated constructors build a plaintext channel with a header interceptor, and the
 * package-private one accepts a channel built elsewhere, such as by MLModelServiceClientBuilder.
 */
package com.ixsadex.fusion.ml.client;

import com.ixsadex.fusion.ml.api.ModelServiceGrpc;
import com.ixsadex.fusion.ml.api.ModelServiceOuterClass;

import io.grpc.ConnectivityState;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class MLModelServiceClient {

  private final ManagedChannel channel;

  private final ModelServiceGrpc.ModelServiceBlockingStub blockingStub;

  /**
   * Constructor with host:port to connect to
   */
  @Deprecated
  public MLModelServiceClient(String hostPort) {
    // An empty map means the interceptor adds no headers.
    this(hostPort, new MetadataHeaderProvider() {
      @Override
      public Map<String, String> getMetadataHeader() {
        return Collections.emptyMap();
      }
    });
  }

  /**
   * Constructor with host and port
   */
  @Deprecated
  public MLModelServiceClient(String host, int port) {
    // Host and port are joined into one target, so "localhost" and 8080 become "localhost:8080".
    this(host + ":" + port, new MetadataHeaderProvider() {
      @Override
      public Map<String, String> getMetadataHeader() {
        return Collections.emptyMap();
      }
    });
  }

  /**
   * Constructor with adding a MetaDataHeader provider to the client service
   */
  @Deprecated
  public MLModelServiceClient(String hostPort, MetadataHeaderProvider metadataHeaderProvider) {
    // Plaintext means no TLS, unlike MLModelServiceClientBuilder, which calls
    // useTransportSecurity.
    this(ManagedChannelBuilder.forTarget(hostPort)
      .intercept(new MetadataHeaderInterceptor(metadataHeaderProvider))
      .usePlaintext()
      .build());
  }

  /**
   * Constructor taking an already built channel
   */
  MLModelServiceClient(ManagedChannel channel) {
    this.channel = channel;
    // The stub sends every call over this channel, so after close any further calls fail.
    blockingStub = ModelServiceGrpc.newBlockingStub(channel);
  }

  /**
   * Predict an input row
   */
  public ModelServiceOuterClass.Row predict(ModelServiceOuterClass.PredictRequest request)
      throws ModelDoesNotExistException, ModelExecutionException {
    try {
      ModelServiceOuterClass.PredictResponse prediction = blockingStub.predict(request);

      return prediction.getOutputRow();
    } catch (StatusRuntimeException e) {
      // Only NOT_FOUND maps to ModelDoesNotExistException; every other code, UNAVAILABLE included,
      // becomes ModelExecutionException carrying only the message text.
      if (e.getStatus().getCode() == Status.Code.NOT_FOUND) {
        throw new ModelDoesNotExistException("Model with id=" + request.getModelId() + " does not exist!");
      } else {
        throw new ModelExecutionException("Model execution error: " + e.getMessage());
      }
    }
  }

  /**
   * Get a list of all available models
   */
  public List<ModelServiceOuterClass.SerializedModel> getModels() {
    // The request has no fields, so the server always receives the same empty message.
    ModelServiceOuterClass.GetModelsRequest request = ModelServiceOuterClass.GetModelsRequest.newBuilder().build();

    try {
      ModelServiceOuterClass.GetModelsResponse models = blockingStub.getModels(request);
      return models.getModelsList();
    } catch (StatusRuntimeException e) {
      // Wrapping keeps the signature free of checked exceptions; callers see a RuntimeException
      // whose cause holds the gRPC status.
      throw new RuntimeException(e);
    }
  }

  public boolean isShutdown(){
    return channel.isShutdown();
  }

  /**
   * Passing false reads the state without making an idle channel start connecting.
   */
  public ConnectivityState getState(){ return channel.getState(false); }

  public void close() {
    try {
      // shutdownNow cancels calls in flight, and the wait that follows is capped at 10 seconds.
      channel.shutdownNow();
      channel.awaitTermination(10, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }
}
