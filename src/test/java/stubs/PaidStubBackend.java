package stubs;

/** Test-only: the stand-in backend with the accounts whose e-mail starts with "paid" set paid. */
public class PaidStubBackend extends StubBackend {
    @Override
    protected boolean isPaid(String email) {
        return email.startsWith("paid");
    }

    public static void main(String[] args) throws Exception {
        new PaidStubBackend().start("target/stub/stub.p12", 443);
    }
}
