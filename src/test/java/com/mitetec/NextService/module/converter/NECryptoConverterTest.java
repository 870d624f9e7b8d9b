/*
 * Runs the four NECrypto converters inside the Spring context, with aws.endpoint pointing at an
 * in-process AwsStandIn server, so the KMS and DynamoDB calls stay local. The tenant comes from
 * the MDC's lbid, which each test sets before converting and clearTenant removes afterwards. The
 * tests check round trips through base64 ciphertext, one KMS key per tenant recorded in the
 * NECryptoKeys table, the local environment falling back to tenant 1, and the error codes for a
 * missing tenant or an unreadable value.
 */
package com.mitetec.NextService.module.converter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import aws.AwsStandIn;
import com.amazonaws.services.dynamodbv2.document.Item;
import com.amazonaws.services.dynamodbv2.document.Table;
import com.amazonaws.services.kms.model.EncryptRequest;
import com.mitetec.NextService.exception.NextServiceException;
import com.mitetec.NextService.module.model.general.NECryptoConfig;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;

@SpringBootTest
class NECryptoConverterTest {
    static AwsStandIn aws;

    @Autowired
    NECryptoConfig neCryptoConfig;

    @DynamicPropertySource
    static void awsEndpoint(DynamicPropertyRegistry registry) throws IOException {
        // Port 0 lets the system pick a free port. NECryptoKeys is declared with hash key
        // tenantId, so that GetItem and PutItem on it are served. The supplier aws::endpoint is
        // read when the property is resolved.
        aws = new AwsStandIn(0, Map.of("NECryptoKeys", "tenantId"));
        registry.add("aws.endpoint", aws::endpoint);
    }

    @AfterEach
    void clearTenant() {
        // Removing lbid stops one test's tenant from reaching the next; the missing-tenant test
        // depends on this.
        MDC.remove("lbid");
    }

    @Test
    void eachConverterRoundTripsItsTypeThroughCiphertext() {
        MDC.put("lbid", "11");
        // The values cover non-ASCII text, a negative int, a long beyond the int range and a
        // fraction.
        String text = new NECryptoStringConverter().convertToDatabaseColumn("Grade 5 fees: ₹1200");
        String integer = new NECryptoIntConverter().convertToDatabaseColumn(-42);
        String longValue = new NECryptoLongConverter().convertToDatabaseColumn(9_000_000_000L);
        String doubleValue = new NECryptoDoubleConverter().convertToDatabaseColumn(3.25);

        // isBase64 together with the inequality shows that each column holds encoded ciphertext,
        // not the readable value.
        assertThat(text).isBase64().isNotEqualTo("Grade 5 fees: ₹1200");
        assertThat(integer).isBase64().isNotEqualTo("-42");
        assertThat(longValue).isBase64().isNotEqualTo("9000000000");
        assertThat(doubleValue).isBase64().isNotEqualTo("3.25");
        assertThat(new NECryptoStringConverter().convertToEntityAttribute(text)).isEqualTo("Grade 5 fees: ₹1200");
        assertThat(new NECryptoIntConverter().convertToEntityAttribute(integer)).isEqualTo(-42);
        assertThat(new NECryptoLongConverter().convertToEntityAttribute(longValue)).isEqualTo(9_000_000_000L);
        assertThat(new NECryptoDoubleConverter().convertToEntityAttribute(doubleValue)).isEqualTo(3.25);
    }

    @Test
    void eachTenantGetsOneKeyRecordedInDynamo() {
        Table table = new Table(neCryptoConfig.getDynamoDBClient(), "NECryptoKeys");
        // Keys from earlier tests remain in the shared server, so counts are checked against this
        // snapshot.
        int keys = aws.keyCount();
        MDC.put("lbid", "21");
        new NECryptoStringConverter().convertToDatabaseColumn("first");
        Item item = table.getItem("tenantId", "21");
        assertThat(aws.keyCount()).isEqualTo(keys + 1);
        // The record ties the tenant to its key: arn ends with key/ plus keyId, and the alias is
        // alias/21- plus keyId.
        assertThat(item.getString("arn")).endsWith("key/" + item.getString("keyId"));
        assertThat(item.getString("alias")).isEqualTo("alias/21-" + item.getString("keyId"));
        // Encrypting by alias and getting the recorded ARN back proves that the alias exists in
        // KMS and points at that key.
        assertThat(neCryptoConfig.getKms().encrypt(new EncryptRequest()
                .withKeyId(item.getString("alias")).withPlaintext(ByteBuffer.wrap(new byte[] {1}))).getKeyId())
                .isEqualTo(item.getString("arn"));

        // A second conversion for the same tenant, even of another type, must reuse the key: no
        // new key is created and the record stays the same.
        new NECryptoLongConverter().convertToDatabaseColumn(2L);
        assertThat(aws.keyCount()).isEqualTo(keys + 1);
        assertThat(table.getItem("tenantId", "21").asMap()).isEqualTo(item.asMap());

        // A different tenant must get its own new key.
        MDC.put("lbid", "22");
        new NECryptoStringConverter().convertToDatabaseColumn("other");
        assertThat(aws.keyCount()).isEqualTo(keys + 2);
        assertThat(table.getItem("tenantId", "22").getString("keyId")).isNotEqualTo(item.getString("keyId"));
    }

    @Test
    void localEnvironmentKeepsEveryTenantUnderTenantOne() {
        String environment = neCryptoConfig.getEnvironment();
        // The bean is shared by all tests, so the old value is restored in finally to keep later
        // tests on the configured environment.
        ReflectionTestUtils.setField(neCryptoConfig, "environment", "local");
        try {
            int keys = aws.keyCount();
            MDC.put("lbid", "31");
            String first = new NECryptoStringConverter().convertToDatabaseColumn("a");
            MDC.put("lbid", "32");
            new NECryptoStringConverter().convertToDatabaseColumn("b");
            Table table = new Table(neCryptoConfig.getDynamoDBClient(), "NECryptoKeys");
            // Two tenants cost only one new key: both use tenant 1's record, nothing is written
            // under 31, and the value still decrypts.
            assertThat(aws.keyCount()).isEqualTo(keys + 1);
            assertThat(table.getItem("tenantId", "1")).isNotNull();
            assertThat(table.getItem("tenantId", "31")).isNull();
            assertThat(new NECryptoStringConverter().convertToEntityAttribute(first)).isEqualTo("a");
        } finally {
            ReflectionTestUtils.setField(neCryptoConfig, "environment", environment);
        }
    }

    @Test
    void missingTenantAndUnreadableValuesAreRefusedAndBlankStringsStayBlank() {
        // With no lbid in the MDC, which clearTenant guarantees, conversion must fail with NS101.
        assertThatThrownBy(() -> new NECryptoIntConverter().convertToDatabaseColumn(5))
                .isInstanceOf(NextServiceException.class)
                .extracting("code").isEqualTo("NS101");
        // Whitespace-only input becomes an empty column rather than ciphertext, and an empty
        // column reads back as empty.
        assertThat(new NECryptoStringConverter().convertToDatabaseColumn("  ")).isEmpty();
        assertThat(new NECryptoStringConverter().convertToEntityAttribute("")).isEmpty();
        // A base64 value that the converter cannot decrypt must surface as NS102 in a
        // NextServiceException, not as the AWS client's own exception.
        assertThatThrownBy(() -> new NECryptoStringConverter().convertToEntityAttribute("bm90IGEgYmxvYg=="))
                .isInstanceOf(NextServiceException.class)
                .extracting("code").isEqualTo("NS102");
    }
}
