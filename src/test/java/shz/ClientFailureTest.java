/*
 * Checks that a PRException built from a ClientFailure constant exposes that constant's code and
 * message. It also checks that the message becomes the exception text: NOT_FOUND gives 404,
 * MISSING_TOKEN gives 400.
 */
package shz;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import shz.msg.ClientFailure;

class ClientFailureTest {
    @Test
    void raisedFailureCarriesCodeAndMessage() {
        PRException e = PRException.of(ClientFailure.NOT_FOUND);
        assertEquals(404, e.failure().code());
        assertEquals("资源不存在", e.failure().msg());
        assertEquals("资源不存在", e.getMessage());
        assertEquals(400, PRException.of(ClientFailure.MISSING_TOKEN).failure().code());
    }
}
