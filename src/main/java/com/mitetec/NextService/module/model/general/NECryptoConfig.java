/*
 * Reads the crypto and AWS settings once at startup and builds one DynamoDB client and one KMS
 * client that share the endpoint, region and static credentials. The NECrypto converters then read
 * the settings and both clients through the getters, so every converter uses the same two clients.
 */
package com.mitetec.NextService.module.model.general;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;
import com.amazonaws.services.kms.AWSKMSClient;
import com.amazonaws.services.kms.AWSKMSClientBuilder;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The settings and AWS clients of the NECrypto converters, from the crypto.* and aws.* settings.
 */
@Component
public class NECryptoConfig {
    /**
     * The tests show that with the value "local" the converters keep every tenant's key under
     * tenant 1. The tests also change this final field through reflection and restore it
     * afterwards.
     */
    private final String environment;
    /**
     * These are the name of the table that holds one key record per tenant and the name of its
     * hash-key attribute; the tests read them back as NECryptoKeys and tenantId.
     */
    private final String dynamoTable;
    private final String dynamoKey;
    private final String policy;
    private final AmazonDynamoDBClient dynamoDBClient;
    private final AWSKMSClient kms;

    /**
     * All eight placeholders are required: an unresolved one fails bean creation, and with it the
     * startup.
     */
    public NECryptoConfig(@Value("${crypto.environment}") String environment,
                          @Value("${crypto.dynamo-table}") String dynamoTable,
                          @Value("${crypto.dynamo-key}") String dynamoKey,
                          @Value("${crypto.policy}") String policy,
                          @Value("${aws.region}") String region,
                          @Value("${aws.endpoint}") String endpoint,
                          @Value("${aws.access-key}") String accessKey,
                          @Value("${aws.secret-key}") String secretKey) {
        this.environment = environment;
        this.dynamoTable = dynamoTable;
        this.dynamoKey = dynamoKey;
        this.policy = policy;
        // The endpoint override sends both clients to the configured URL, which the tests point at
        // a local server. The region serves as the signing region.
        EndpointConfiguration endpointConfiguration = new EndpointConfiguration(endpoint, region);
        // The key pair is fixed for the bean's lifetime; it is neither refreshed nor looked up
        // from the environment or a profile.
        AWSStaticCredentialsProvider credentials = new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKey, secretKey));
        // The standard builders return these concrete client classes, so the casts hold. Both
        // clients are built once here and shared.
        this.dynamoDBClient = (AmazonDynamoDBClient) AmazonDynamoDBClientBuilder.standard()
                .withEndpointConfiguration(endpointConfiguration).withCredentials(credentials).build();
        this.kms = (AWSKMSClient) AWSKMSClientBuilder.standard()
                .withEndpointConfiguration(endpointConfiguration).withCredentials(credentials).build();
    }

    public String getEnvironment() {
        return environment;
    }

    public String getDynamoTable() {
        return dynamoTable;
    }

    public String getDynamoKey() {
        return dynamoKey;
    }

    public String getPolicy() {
        return policy;
    }

    public AmazonDynamoDBClient getDynamoDBClient() {
        return dynamoDBClient;
    }

    public AWSKMSClient getKms() {
        return kms;
    }
}
