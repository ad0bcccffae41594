/*
 * Drives a standalone MockMvc around a small controller defined in the test, with AxisErrorHandler
 * as its only controller advice. Each endpoint triggers one kind of failure, and the tests check
 * the HTTP status and the JSON error body it turns into. The cases are an AxisErrorException, a
 * Validate failure, a Validator with several failed checks, a constrained request parameter and an
 * invalid JSON body.
 */
package cz.nn.common.spring.web.error;

import cz.nn.common.spring.web.validation.Validator;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Errors thrown by controllers and failed validation reach the client as AxisErrorResponse with
 * the error's status.
 */
class AxisErrorHandlerTest {

    /**
     * Test-only error codes whose message has a {} slot, filled with the parameters given when the
     * response is prepared.
     */
    enum TestCodes implements ExceptionCodes {
        AXIS_AAM_ZONE_NOT_EXISTS;

        @Override
        public String getMessage() {
            return "Zone with ID={} does not exist";
        }
    }

    /**
     * The constraint message itself carries the httpErrorStatus prefix, which the body test
     * expects to become status 422 with the prefix gone from the message.
     */
    record Body(@NotNull(message = "<httpErrorStatus=422> name is required") String name) {
    }

    @RestController
    static class TestController {

        @GetMapping("/zone")
        void zone(@RequestParam int id) {
            // The id is passed as the message parameter, so id 7 yields the message and params[0]
            // asserted in the first test.
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
                    TestCodes.AXIS_AAM_ZONE_NOT_EXISTS, HttpStatus.NOT_FOUND.value(), id));
        }

        @GetMapping("/phone")
        void phone(@RequestParam String number) {
            Validate.mustBePhoneNumber(number, "phoneNumber");
        }

        @GetMapping("/checks")
        void checks() {
            // Both checks fail: check with false records the formatted name message, checkNotNull
            // with null records the priorityGroup one, and the combined failure is thrown with
            // status 422.
            new Validator("Zone update").check(false, "name", "Name {} too long", "x")
                    .checkNotNull(null, "priorityGroup").throwExceptionIfFailed(HttpStatus.UNPROCESSABLE_ENTITY);
        }

        /**
         * These endpoints have empty bodies and exist only for the validation of their arguments.
         */
        @GetMapping("/min")
        void min(@RequestParam @Min(1) int count) {
        }

        @PostMapping("/body")
        void body(@Valid @RequestBody Body body) {
        }
    }

    private MockMvc mockMvc;

    @BeforeEach
    void setUp() {
        // Standalone setup builds only this controller and the advice, without a Spring context.
        mockMvc = MockMvcBuilders.standaloneSetup(new TestController())
                .setControllerAdvice(new AxisErrorHandler()).build();
    }

    @Test
    void axisErrorGivesItsStatusAndBody() throws Exception {
        // Asks for zone 7; the expected messageKey is the constant name lower-cased with dots for
        // underscores, and the {} in the message becomes 7.
        mockMvc.perform(get("/zone").param("id", "7"))
                .andExpect(status().isNotFound())
                .andExpect(jsonPath("$.error.code").value(404))
                .andExpect(jsonPath("$.error.messageKey").value("axis.aam.zone.not.exists"))
                .andExpect(jsonPath("$.error.message").value("Zone with ID=7 does not exist"))
                .andExpect(jsonPath("$.error.params[0]").value("7"));
    }

    @Test
    void validateFailureIsBadRequestNamingTheParameter() throws Exception {
        mockMvc.perform(get("/phone").param("number", "12a"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error.messageKey").value("phone.number.invalid"))
                .andExpect(jsonPath("$.error.parameterErrors[0].parameter").value("phoneNumber"))
                .andExpect(jsonPath("$.error.parameterErrors[0].value").value("12a"));
        // A number of digits only passes, so the 400 above comes from the letter in 12a.
        mockMvc.perform(get("/phone").param("number", "206")).andExpect(status().isOk());
    }

    @Test
    void validatorReportsEveryFailedCheck() throws Exception {
        // The message joins the Validator's title and each failure with "; ", and parameterErrors
        // keeps the failures in check order.
        mockMvc.perform(get("/checks"))
                .andExpect(status().isUnprocessableEntity())
                .andExpect(jsonPath("$.error.message").value(
                        "Zone update: Name x too long; Value of priorityGroup must not be null"))
                .andExpect(jsonPath("$.error.parameterErrors.length()").value(2))
                .andExpect(jsonPath("$.error.parameterErrors[1].parameter").value("priorityGroup"));
    }

    @Test
    void constrainedParameterGivesBadRequest() throws Exception {
        // A count of 0 breaks @Min(1); the generic request.data.invalid key is expected, and the
        // rejected value is reported as the string 0.
        mockMvc.perform(get("/min").param("count", "0"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error.messageKey").value("request.data.invalid"))
                .andExpect(jsonPath("$.error.parameterErrors[0].parameter").value("count"))
                .andExpect(jsonPath("$.error.parameterErrors[0].value").value("0"));
    }

    @Test
    void invalidBodyTakesTheStatusItsMessageNames() throws Exception {
        // An empty JSON object leaves name null, so the @NotNull on the record fails.
        mockMvc.perform(post("/body").contentType(MediaType.APPLICATION_JSON).content("{}"))
                .andExpect(status().isUnprocessableEntity())
                .andExpect(jsonPath("$.error.code").value(422))
                .andExpect(jsonPath("$.error.parameterErrors[0].parameter").value("name"))
                .andExpect(jsonPath("$.error.parameterErrors[0].message").value("name is required"));
    }
}
